/*
 * Shows the nickname of the WeChat user stored as JSON in the app-private preferences file named
 * after the package. Its logout button deletes that entry and closes the screen.
 */
package com.renvonix.sdk.advip.wxpay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.renvonix.sdk.R;

/*当前登录用户，可退出登录*/
public class UserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
        // A missing entry reads as an empty string, and Gson returns null for that, so the null
        // check leaves the nickname blank.
        WXUserInfo wxUserInfo = new Gson().fromJson(sharedPreferences.getString(WXConstant.LoginUserInfo, ""), WXUserInfo.class);
        if (wxUserInfo != null) {
            ((TextView) findViewById(R.id.user_nickname)).setText(wxUserInfo.getNickname());
        }

        // 退出登录：清除登录信息，回到备份页面时 onResume 显示未登录
        findViewById(R.id.user_logout).setOnClickListener(view -> {
            // commit writes before returning, so the entry is already gone when the previous
            // screen resumes.
            sharedPreferences.edit().remove(WXConstant.LoginUserInfo).commit();
            finish();
        });
    }
}
