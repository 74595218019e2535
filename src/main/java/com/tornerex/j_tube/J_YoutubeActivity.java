package com.tornerex.j_tube;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tornerex.j_othervideo.J_BaseActivity;

/**
 * YouTube's mobile site, searching YTExtra when it is not empty.
 */
public class J_YoutubeActivity extends J_BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("YTExtra");
        if (TextUtils.isEmpty(query)) {
            openSite("https://m.youtube.com/");
        } else {
            openSite("https://m.youtube.com/results?search_query=" + Uri.encode(query));
        }
    }
}
