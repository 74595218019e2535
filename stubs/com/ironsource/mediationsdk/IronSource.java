// Stand-in for the IronSource SDK (an ad service, not served to this build): there is no ad
// network here, so no interstitial is ever ready and none is shown.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    /** The activity the app last initialised ads with; null until init is called. */
    public static Activity initActivity;

    public enum AD_UNIT {
        INTERSTITIAL
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initActivity = activity;
    }

    public static void loadInterstitial() {
    }

    /**
     * Always false, unlike IronSource, which returns true once an interstitial loads.
     */
    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
