package com.tornerex.b_dao;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private final SharedPreferences sp;

    private Preferences(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static Preferences getIns(Context context) {
        return new Preferences(context);
    }

    /** True until putIsFirst(false) is called. */
    public boolean getIsFirst() {
        return sp.getBoolean("isFirst", true);
    }

    public void putIsFirst(boolean isFirst) {
        sp.edit().putBoolean("isFirst", isFirst).apply();
    }
}
