package com.tornerex.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class J_ScreenUtils {
    private static DisplayMetrics metrics;

    /**
     * Keeps the screen's metrics from the application context.
     */
    public static void init(Context context) {
        metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }
}
