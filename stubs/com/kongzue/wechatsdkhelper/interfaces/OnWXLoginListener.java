// Stand-in for the Kongzue WeChat SDK helper (a sign-in service, README).
package com.kongzue.wechatsdkhelper.interfaces;

import java.util.Map;

public interface OnWXLoginListener {

    void onSuccess(Map<String, String> context, String userInfo);

    void onCancel();

    void onError(int errCode);

    boolean returnCode(String code);
}
