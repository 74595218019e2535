package com.tornerex.j_othervideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.tornerex.j_downloader.J_DownloadActivity;
import com.tornerex.j_tube.R;

/**
 * The site browser the site screens share: a WebView that keeps navigation inside and notes the
 * media the page loads, then lets the download button hand it to J_DownloadActivity.
 */
public class J_BaseActivity extends AppCompatActivity {
    private WebView webView;
    private Button download;
    private String videoUrl;
    private String audioUrl;

    @SuppressLint("SetJavaScriptEnabled")
    protected void openSite(String url) {
        setContentView(R.layout.j_activity_site);
        download = findViewById(R.id.download);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Called on a background thread for every request the page makes.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String media = request.getUrl().toString();
                runOnUiThread(() -> onMediaUrl(media));
                return null;
            }
        });
        download.setOnClickListener(v -> {
            Intent intent = new Intent(this, J_DownloadActivity.class);
            intent.putExtra("url", videoUrl);
            intent.putExtra("audio", audioUrl);
            intent.putExtra("title", webView.getTitle());
            startActivity(intent);
        });
        webView.loadUrl(url);
    }

    private void onMediaUrl(String url) {
        String path = url.split("\\?")[0].toLowerCase();
        if (path.endsWith(".mp4") || url.contains("mime=video")) {
            videoUrl = url;
        } else if (path.endsWith(".m4a") || path.endsWith(".mp3") || url.contains("mime=audio")) {
            audioUrl = url;
        } else {
            return;
        }
        download.setEnabled(true);
    }
}
