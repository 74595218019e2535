package com.tornerex.j_downloader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tornerex.j_tube.J_FileDownloader;
import com.tornerex.j_tube.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The download screen: the media a site screen caught, saved as video or audio under the title.
 */
public class J_DownloadActivity extends AppCompatActivity {
    private static final int EXT_STORAGE_PERM_CODE = 1951;
    /** A height in the URL such as "720p" or "1280x720". */
    private static final Pattern RESOLUTION = Pattern.compile("(\\d{3,4})p|\\d{3,4}x(\\d{3,4})");
    private static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private String url;
    private String audio;
    private EditText title;
    private boolean pendingVideo;

    private final J_FileDownloader downloader = new J_FileDownloader() {
        @Override
        public void onFileDownloadStarted() {
            Toast.makeText(J_DownloadActivity.this, "Downloading " + title.getText(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFileDownloadCompleted(boolean success) {
            Toast.makeText(J_DownloadActivity.this, success ? "Downloaded " + title.getText() : "Download failed",
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j_activity_download);
        url = getIntent().getStringExtra("url");
        audio = getIntent().getStringExtra("audio");
        title = findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.video).setOnClickListener(v -> onDownload(true));
        findViewById(R.id.audio).setOnClickListener(v -> onDownload(false));
    }

    private void onDownload(boolean video) {
        if (TextUtils.isEmpty(title.getText().toString().trim())) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            pendingVideo = video;
            ActivityCompat.requestPermissions(this, new String[]{STORAGE_PERMISSION}, EXT_STORAGE_PERM_CODE);
            return;
        }
        downloader.setTitle(title.getText().toString());
        if (!video) {
            downloader.downloadSingleTask(audio != null ? audio : url, false);
        } else if (audio != null && url != null) {
            Matcher m = RESOLUTION.matcher(url);
            downloader.setResolution(m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) + "p" : "video");
            downloader.downloadMix(url, audio);
        } else {
            downloader.downloadSingleTask(url, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != EXT_STORAGE_PERM_CODE) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onDownload(pendingVideo);
        } else {
            Toast.makeText(this, "Storage permission is needed to download", Toast.LENGTH_LONG).show();
        }
    }
}
