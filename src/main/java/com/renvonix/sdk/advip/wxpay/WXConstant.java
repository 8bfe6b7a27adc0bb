/*
 * Keeps the WeChat Pay settings in mutable static fields, which the order-query, VIP and backup
 * code read directly.
 */
package com.renvonix.sdk.advip.wxpay;

public class WXConstant {

    public static String LoginUserInfo;

    public static String APP_ID = "YOUR_WECHAT_APP_ID";

    //商户id
    public static String MERCHANT_ID = "YOUR_MERCHANT_ID";
    //密钥
    public static String API_KEY = "YOUR_API_KEY";

    public static String APP_SECRET = "YOUR_APP_SECRET";

    public static int[] WXPAY_TOTAL_FREE = {588,688,1888,3888,6666,8888};

}
