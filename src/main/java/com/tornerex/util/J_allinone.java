package com.tornerex.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.tornerex.j_tube.j_util.Constants;

public class J_allinone {

    /**
     * Posts a notification on the "DOWNLOAD" channel; tapping it opens the given activity class.
     */
    public static void notifications(String title, String text, int icon, Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Constants.getPendingFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DOWNLOAD")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(Constants.notifyId++, builder.build());
    }
}
