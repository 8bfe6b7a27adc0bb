/*
 * Decides whether the signed-in WeChat user is a VIP, using the payment records kept in Bmob.
 * isUserVip loads the user saved in SharedPreferences and finds that user's unconfirmed orders for
 * this app. For each order, takeOrderQuery posts a signed request to the WeChat Pay order-query
 * API, copies the reply's fields into the Bmob record and marks it confirmed. A shared counter
 * waits until every query has reported back; then calcDayNum counts the confirmed SUCCESS orders,
 * sums their fees, sets AdConfig.isUserVip and answers the WXUserVipListener. All of this runs in
 * asynchronous callbacks, so the result arrives only through the listener.
 */
package com.renvonix.sdk.advip.wxpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.renvonix.sdk.advip.wxpay.interfaces.WXUserVipListener;
import com.renvonix.sdk.lc.AdConfig;
import com.google.gson.Gson;
import com.kongzue.baseokhttp.HttpRequest;
import com.kongzue.baseokhttp.listener.ResponseListener;
import com.kongzue.dialog.v3.Notification;
import com.kongzue.wechatsdkhelper.WeChatPayUtil;
import com.kongzue.wechatsdkhelper.util.MD5;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

//微信支付-对订单进行查询、验证，处理内部逻辑

public class WXPayOrderUtils {

    /**
     * 通过订单号查询订单
     * @param context
     * @param appId
     * @param merchantId
     * @param outTradeNo
     */
    private void takeOrderQuery(Context context, String appId, String merchantId, String outTradeNo, OrderQueryIsEndListener listener) {

        // Queries one order by out_trade_no and writes the reply into its Bmob record; this
        // 30-character nonce goes into both the signed map and the XML body, and the two must
        // carry the same value or the signature will not match the request.
        String nonceStr = WeChatPayUtil.getRandomStringByLength(30);

        // TreeMap keeps its keys in ascending order, which createSign relies on to join the
        // parameters in the sorted order that WeChat Pay signing uses: appid, mch_id, nonce_str,
        // out_trade_no.
        SortedMap<Object,Object> parameterMap = new TreeMap<>();
        // The signature is built from WXConstant.APP_ID while the XML body uses the appId
        // argument; the two agree only when the caller passes WXConstant.APP_ID, as isUserVip
        // does.
        parameterMap.put("appid", WXConstant.APP_ID);
        parameterMap.put("mch_id", merchantId);
        parameterMap.put("nonce_str", nonceStr);
        parameterMap.put("out_trade_no", outTradeNo);

        String sign = createSign(parameterMap);

        // The XML body is POSTed and the reply is handled in the listener below; every branch ends
        // in listener.isEnd, which is what lets isUserVip count finished queries.
        HttpRequest.build(context, "https://api.mch.weixin.qq.com/pay/orderquery")
                .setStringParameter(xmlInfoOrderQuery(appId, merchantId, outTradeNo, nonceStr, sign))
                .setResponseListener(new ResponseListener() {
                    @Override
                    public void onResponse(String response, Exception error) {
                        // A transport error skips parsing and reports false in the else branch.
                        if (error == null) {
                            XmlPullParser pullParser = Xml.newPullParser();
                            StringReader sr = new StringReader(response);
                            try {
                                pullParser.setInput(sr);
                                //产生第一个事件
                                int eventType = pullParser.getEventType();
                                //只要不是文档结束事件
                                int total_fee = 0;
                                // Fields missing from the reply keep these defaults, so an absent
                                // out_trade_no makes the Bmob lookup below search for an empty
                                // string.
                                String appid = "";
                                String out_trade_no = "";
                                String time_end = "";
                                String transaction_id = "";
                                String trade_state = "";
                                // Walks the pull-parser events and acts only on START_TAG;
                                // nextText returns the element's text, CDATA included, and leaves
                                // the parser on the end tag, so next() moves past it.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    //返回当前事件的名字
                                    String name = pullParser.getName();
                                    switch (eventType) {
                                        case XmlPullParser.START_DOCUMENT://文档开始事件,可以进行文档初始化
                                            break;
                                        case XmlPullParser.START_TAG:              //标签开始事件
                                            if ("out_trade_no".equals(name)) {
                                                out_trade_no = pullParser.nextText();
                                            } else if ("transaction_id".equals(name)) {
                                                transaction_id = pullParser.nextText();
                                            } else if ("appid".equals(name)) {
                                                appid = pullParser.nextText();
                                            } else if ("time_end".equals(name)) {
                                                time_end = pullParser.nextText();
                                            } else if ("total_fee".equals(name)) {
                                                // parseInt throws on a non-numeric fee, and the
                                                // catch below turns that into isEnd(false).
                                                total_fee = Integer.parseInt(pullParser.nextText());
                                            } else if ("trade_state".equals(name)) {
                                                trade_state = pullParser.nextText();
                                            }
                                            break;
                                        case XmlPullParser.END_TAG://结束标签事件
                                            break;
                                    }
                                    //进入下一个元素并触发相应事件
                                    eventType = pullParser.next();
                                }
                                // The Bmob record is found by the out_trade_no read from the
                                // reply, not by the outTradeNo argument.
                                BmobQuery<WXPayInfo> queryPay = new BmobQuery<>();
                                queryPay.addWhereEqualTo("out_trade_no", out_trade_no);
                                // Copies into effectively final locals so the anonymous
                                // FindListener can capture them.
                                String finalAppid = appid;
                                int finalTotal_fee = total_fee;
                                String finalOut_trade_no = out_trade_no;
                                String finalTime_end = time_end;
                                String finalTransaction_id = transaction_id;
                                String finalTrade_state = trade_state;
                                queryPay.findObjects(new FindListener<WXPayInfo>() {
                                    @Override
                                    public void done(List<WXPayInfo> list, BmobException e) {
                                        // Only the first match is updated; a query error or no
                                        // match reports false.
                                        if (e==null && list!=null && list.size() > 0){
                                            WXPayInfo wxPayInfoTemp = list.get(0);
                                            wxPayInfoTemp.setAppid(finalAppid);
                                            wxPayInfoTemp.setTotal_fee(finalTotal_fee);
                                            wxPayInfoTemp.setOut_trade_no(finalOut_trade_no);
                                            wxPayInfoTemp.setTime_end(finalTime_end);
                                            wxPayInfoTemp.setTransaction_id(finalTransaction_id);
                                            wxPayInfoTemp.setTrade_state(finalTrade_state);
                                            // The record is marked confirmed whatever trade_state
                                            // says, so isUserVip's isConfirm=false query will not
                                            // pick it up again; only calcDayNum filters on
                                            // SUCCESS.
                                            wxPayInfoTemp.setConfirm(true);
                                            wxPayInfoTemp.update(wxPayInfoTemp.getObjectId(),new UpdateListener() {
                                                @Override
                                                public void done(BmobException e) {
                                                    if (e == null){
                                                        // True means the record now holds the queried state;
                                                        // it says nothing about whether the payment
                                                        // succeeded.
                                                        listener.isEnd(true);
                                                    }else{
                                                        listener.isEnd(false);
                                                    }
                                                }
                                            });
                                        }else{
                                            listener.isEnd(false);
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                // Parser errors and a bad total_fee land here and still report,
                                // which keeps isUserVip's count moving.
                                e.printStackTrace();
                                listener.isEnd(false);
                            } finally {
                                // The reader is closed once parsing has finished; the pending Bmob
                                // callback uses only the copied values.
                                sr.close();
                            }
                        }else{
                            listener.isEnd(false);
                        }
                    }
                })
                .doPost();

    }

    /**
     * Builds the order-query request body with each value inside a CDATA section, and logs it
     * through Notification.log before returning it.
     */
    private String xmlInfoOrderQuery(String appId, String mchId, String outTradeNo, String nonce_str, String sign) {
        StringBuffer sb = new StringBuffer();
        sb.append("<xml>");
        sb.append("<appid><![CDATA[").append(appId).append("]]></appid>");
        sb.append("<mch_id><![CDATA[").append(mchId).append("]]></mch_id>");
        sb.append("<out_trade_no><![CDATA[").append(outTradeNo).append("]]></out_trade_no>");
        sb.append("<nonce_str><![CDATA[").append(nonce_str).append("]]></nonce_str>");
        sb.append("<sign><![CDATA[").append(sign).append("]]></sign>");
        sb.append("</xml>");
        Notification.log(sb.toString());
        return sb.toString();
    }

    /**
     * Joins the sorted entries as k=v&, skipping null or empty values and the keys sign and key,
     * then appends key=API_KEY and returns the uppercase MD5 hex. For appid=A, mch_id=M,
     * nonce_str=N, out_trade_no=O and API key K, it hashes
     * appid=A&mch_id=M&nonce_str=N&out_trade_no=O&key=K.
     */
    private String createSign(SortedMap<Object, Object> parameterMap) {
        StringBuffer sb = new StringBuffer();
        Set es = parameterMap.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys are cast to String, so the map must hold only String keys.
            String k = (String) entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        // The API key is always appended last, outside the sorted order, and is never itself taken
        // from the map.
        sb.append("key=" + WXConstant.API_KEY);

        String sign = MD5.getMD5(sb.toString()).toUpperCase();
        Notification.log("sign的值为" + sign);
        return sign;
    }

    /**
     * Entry point: reads the stored login JSON from preferences named after the package, under the
     * key WXConstant.LoginUserInfo; when nothing is stored, the listener gets (false, 0, 0)
     * without any network call.
     */
    public static void isUserVip(Context context, WXUserVipListener listener) {
        SharedPreferences info = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String logininfo = info.getString(WXConstant.LoginUserInfo, "");
        if (!TextUtils.isEmpty(logininfo)){
            WXUserInfo wxUserInfo = new Gson().fromJson(logininfo,WXUserInfo.class);
            BmobQuery<WXPayInfo> query = new BmobQuery<>();
            // Selects this user's orders for this app that have not yet been confirmed against
            // WeChat Pay.
            query.addWhereEqualTo("isConfirm",false);
            query.addWhereEqualTo("appid", WXConstant.APP_ID);
            query.addWhereEqualTo("unionid",wxUserInfo.getUnionid());
            // One instance serves all the callbacks below, because takeOrderQuery and calcDayNum
            // are instance methods.
            WXPayOrderUtils wxPayOrderUtils = new WXPayOrderUtils();
            query.findObjects(new FindListener<WXPayInfo>() {
                @Override
                public void done(List<WXPayInfo> list, BmobException e) {
                    if (e==null && list!=null && list.size()>0){
                        // A one-element array serves as a counter the anonymous listeners can
                        // change; each finished query adds one, failures included, and calcDayNum
                        // runs when the count reaches size. With three pending orders, calcDayNum
                        // runs after the third isEnd, in whatever order they arrive; if a query
                        // never reports, calcDayNum is not called.
                        final int[] endNum = {0};
                        int size = list.size();
                        for (int i=0;i<size;i++){
                            WXPayInfo wxPayInfo = list.get(i);
                            wxPayOrderUtils.takeOrderQuery(
                                    context,
                                    WXConstant.APP_ID,
                                    WXConstant.MERCHANT_ID,
                                    wxPayInfo.getOut_trade_no(),
                                    new OrderQueryIsEndListener() {
                                @Override
                                public void isEnd(boolean b) {
                                    endNum[0]++;
                                    Log.e("xxxxxxx","xxxx微信订单确认"+size+"  "+endNum[0]+"  "+b);
                                    if (endNum[0] >= size){
                                        Log.e("xxxxxxx","xxxx微信订单确认结束，开始计算会员时间");
                                        wxPayOrderUtils.calcDayNum(wxUserInfo, listener);
                                    }
                                }
                            });
                        }
                    }else{
                        // Having no pending orders and a failed query both lead straight to
                        // counting the orders already confirmed.
                        Log.e("xxxxxxx","xxxx直接开始计算会员时间");
                        wxPayOrderUtils.calcDayNum(wxUserInfo, listener);
                    }
                }
            });
        }else{
            listener.isVipListener(false,0,0);
        }
    }

    /**
     * 统计已确认支付成功的订单数与总金额
     * @param wxUserInfo
     * @param listener
     */
    private void calcDayNum(WXUserInfo wxUserInfo, WXUserVipListener listener) {
        // Counts this user's confirmed SUCCESS orders for this app and sums their total_fee; any
        // such order makes the user a VIP, with no date check here. For two orders of 588 and
        // 1888, the listener gets (true, 2, 2476).
        BmobQuery<WXPayInfo> query = new BmobQuery<>();
        query.addWhereEqualTo("isConfirm",true);
        query.addWhereEqualTo("appid", WXConstant.APP_ID);
        query.addWhereEqualTo("unionid",wxUserInfo.getUnionid());
        query.addWhereEqualTo("trade_state","SUCCESS");
        query.findObjects(new FindListener<WXPayInfo>() {
            @Override
            public void done(List<WXPayInfo> list, BmobException e) {
                if (e==null && list!=null && list.size()>0){
                    try {
                        int i = list.size();
                        int totalFee = 0;
                        for (int n=0;n<i;n++){
                            WXPayInfo wxPayInfo = list.get(n);
                            totalFee += wxPayInfo.getTotal_fee();
                        }
                        // The static flag is set before the listener is called, so code that reads
                        // AdConfig.isUserVip inside the callback already sees the new value.
                        AdConfig.isUserVip = true;
                        listener.isVipListener(true,i,totalFee);
                    } catch (Exception exception) {
                        AdConfig.isUserVip = false;
                        listener.isVipListener(false,0,0);
                    }
                }else{
                    // No matching orders and a query error both clear the VIP flag and report
                    // (false, 0, 0).
                    AdConfig.isUserVip = false;
                    listener.isVipListener(false,0,0);
                }
            }
        });
    }

    /**
     * Returns the date moved by n days; Calendar is lenient by default, so the day overflows into
     * the next month, e.g. January 30 plus 5 gives February 4.
     */
    private static Date addDate(Date date, int n) throws ParseException {
        Calendar cd = Calendar.getInstance(); // 获得日历实例
        cd.setTime(date);
        int year = cd.get(Calendar.YEAR);
        int month = cd.get(Calendar.MONTH);
        int day = cd.get(Calendar.DATE);
        day = day + n;
        // Year and month are written back unchanged; only the day changes, and the calendar
        // normalizes it when getTime is called.
        cd.set(Calendar.YEAR, year);
        cd.set(Calendar.MONTH, month);
        cd.set(Calendar.DATE, day);
        return cd.getTime();
    }

    /**
     * Reports that one order query has finished; the value is true only when that order's Bmob
     * record was updated.
     */
    private interface OrderQueryIsEndListener {
        void isEnd(boolean endNum);
    }

}
