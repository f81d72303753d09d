// Stand-in for the Chartboost SDK entry point (com.chartboost.sdk.Chartboost).
// No rewarded video is ever ready; caching reports NO_AD_FOUND to the delegate.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {

    private static ChartboostDelegate sDelegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * Answers NO_AD_FOUND at once here. The SDK fetches an ad and reports success or failure
     * later.
     */
    public static void cacheRewardedVideo(String location) {
        if (sDelegate != null) {
            sDelegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
        }
    }

    public static void showRewardedVideo(String location) {
    }

    public static boolean isAnyViewVisible() {
        return false;
    }
}
