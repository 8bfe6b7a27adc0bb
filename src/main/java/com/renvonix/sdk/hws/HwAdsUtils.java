/*
 * Shows an interstitial ad. The ads SDK is initialised once per process through a static flag;
 * then a new ad is built for the given activity and loaded. It is shown from the load callback as
 * soon as it arrives, and a load failure is only logged.
 */
package com.renvonix.sdk.hws;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;

public class HwAdsUtils {

    private static boolean isHwAdsInit = false;
    /** 华为广告-插屏广告 */
    public static void HwsInterstitialAd(final Activity activity) {
        if (!isHwAdsInit) {
            HwAds.init(activity.getApplication());
            isHwAdsInit = true;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId("testb4znbuh3n2");
        // The listener is set before loadAd so the loaded callback can trigger show.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show(activity);
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                // 当广告加载失败时，输出错误码。
                super.onAdFailed(errorCode);
                // Nothing is shown or retried after a failure; only the error code is logged.
                Log.e("xxxxxxxHWTAG", "广告加载失败：" + errorCode);
            }
        });

        AdParam adParam = new AdParam.Builder().build();
        interstitialAd.loadAd(adParam);
    }

}
