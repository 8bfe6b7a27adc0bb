// Stand-in for the Kongzue WeChat SDK helper (a sign-in service, README): WeChat can't be had
// here, so the system property wechat.userinfo holds the JSON of the user who signs in; unset,
// the login fails as with WeChat not installed (-9999).
package com.kongzue.wechatsdkhelper;

import android.content.Context;

import com.kongzue.wechatsdkhelper.interfaces.OnWXLoginListener;

import java.util.HashMap;

public class WeChatLoginUtil {

    public static void doLogin(Context context, OnWXLoginListener listener) {
        String userInfo = System.getProperty("wechat.userinfo");
        if (userInfo == null) {
            listener.onError(-9999);
        } else {
            listener.onSuccess(new HashMap<>(), userInfo);
        }
    }
}
