/*
 * Gathers thin static pass-throughs: each overload hands a permission check or request to the
 * given activity's own framework method and returns its result unchanged, and one factory builds a
 * notification channel. The overloads differ only in activity type, so an activity type without an
 * overload here needs one added before it can call these.
 */
package com.tornerex.j_tube;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tornerex.j_downloader.J_DownloadActivity;

final class ApiCompat {
    static int checkPermission(J_DownloadActivity activity, String storagePermission) {
        return activity.checkSelfPermission(storagePermission);
    }

    static int checkPermission(J_MyDownloadActivity activity, String storagePermission) {
        return activity.checkSelfPermission(storagePermission);
    }

    static void requestPermissions(MainActivity mainActivity, String[] permission, int requestCode) {
        mainActivity.requestPermissions(permission,requestCode);
    }

    static void requestPermissions(J_DownloadActivity activity, String[] permission, int requestCode) {
        activity.requestPermissions(permission,requestCode);
    }

    static void requestPermissions(J_MyDownloadActivity activity, String[] permission, int requestCode) {
        activity.requestPermissions(permission,requestCode);
    }

    /**
     * NotificationChannel exists only from API 26, and the annotation makes lint flag callers that
     * don't guard for it; importance is passed straight through.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel createNotificationChannel(String channelID, CharSequence name, int importance) {
        return new NotificationChannel(channelID,name,importance);
    }
}
