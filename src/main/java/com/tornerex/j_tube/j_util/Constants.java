package com.tornerex.j_tube.j_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.tornerex.j_feedback.J_FeedbackDialogFragment;
import com.tornerex.j_tube.J_App;

import java.util.Locale;

/**
 * State shared across the app: emulator flag, the ad-on-return flag, notification ids and the
 * storage root the downloads live under.
 */
public class Constants {
    public static boolean isEmulator = false;
    /** Set when a downloaded file is opened, so the list shows an ad when the user comes back. */
    public static boolean isClick = false;
    public static int notifyId = 1;
    public static String BasePath = Environment.getExternalStorageDirectory().getPath() + "/";
    /** The IronSource app key is not part of this source. */
    private static final String IRONSOURCE_APP_KEY = "";

    /**
     * True where the SIM, or else the locale, says China or India.
     */
    public static boolean isCNorIN(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        return "cn".equalsIgnoreCase(country) || "in".equalsIgnoreCase(country);
    }

    /**
     * From API 23 a PendingIntent must say whether it is mutable; ours never are.
     */
    public static int getPendingFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static void initAd(Activity activity) {
        IronSource.init(activity, IRONSOURCE_APP_KEY, IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.loadInterstitial();
    }

    /**
     * Shows an interstitial when one is loaded, and starts loading the next one.
     */
    public static void showAd(Activity activity) {
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        } else {
            IronSource.loadInterstitial();
        }
    }

    /**
     * Marks the rate/feedback dialog as due; MainActivity shows it on its next resume. May be
     * called off the main thread.
     */
    public static void showFeedback() {
        J_FeedbackDialogFragment.setShowFeedbackDialog(J_App.getContext(), true);
    }
}
