package com.tornerex.j_othervideo;

import android.os.Bundle;

public class J_Pinterest extends J_BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openSite("https://www.pinterest.com/");
    }
}
