package com.tornerex.j_othervideo;

import android.os.Bundle;

public class J_TwitterActivity extends J_BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openSite("https://mobile.twitter.com/");
    }
}
