/*
 * Static helpers over BmobUser: one reports whether a cloud user is logged in, the other returns
 * the current user as a plain BmobUser.
 */
package com.ellatix.favor.manager;

import cn.bmob.v3.BmobUser;

/**
 * 当前登录的云端用户
 */
public class UserManager {

    public static boolean isLogin() {
        return BmobUser.isLogin();
    }

    public static BmobUser getUser() {
        return BmobUser.getCurrentUser(BmobUser.class);
    }
}
