/*
 * Shows the downloaded media in two tabs, Videos at position 0 and Audios at position 1, with a
 * ViewPager paging between the two fragments. PagerAdapter fills fragmentList when it is built,
 * and the pager and tabs are then bound to it. The toolbar's folder button opens a dialog about
 * the download folders, and the home button closes the screen. An ad is requested shortly after
 * creation, and analytics are told about pause and resume. A granted storage permission rebuilds
 * the pager, and a denied one closes the screen.
 */
package com.tornerex.j_tube;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tornerex.j_tube.j_util.Constants;
import com.tornerex.util.BarUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class J_MyDownloadActivity extends AppCompatActivity {
    private static final int EXT_STORAGE_PERM_CODE = 1950;
    Toolbar toolbar;
    J_DownloadAudioFragment downloadAudioFragment;
    J_DownloadVideoFragment downloadVideoFragment;
    TabLayout tabLayout;
    View content;
    private List<Fragment> fragmentList = new ArrayList<>();
    private PagerAdapter pagerAdapter;
    private ClipboardManager cm;
    private ClipData mClipData;
    ImageButton file;

    ViewPager pager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j_activity_my_download);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab);
        pager = findViewById(R.id.pager);
        file=findViewById(R.id.ic_file);
        setSupportActionBar(toolbar);
        BarUtils.setStatusBarLightMode(this,false);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDir();
            }
        });


        actionBar.setTitle("");
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // fragmentList is already filled by the PagerAdapter constructor at this point; with 2
        // fragments, 2 is not greater than 3, so the offscreen limit is 2 and both tabs stay
        // loaded.
        pager.setOffscreenPageLimit(fragmentList.size() > 3 ? fragmentList.size() - 1 : fragmentList.size());
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        // The Handler is created on the main thread in onCreate, so the ad call runs there about
        // 200 ms later, after the first layout pass has been queued.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Constants.showAd(J_MyDownloadActivity.this);
            }
        }, 200);
    }

    private void showDownloadDir() {

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Download Dir")
                .setMessage("Video / audio downloaded folder:  Movies/Music")
                .setNegativeButton("copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The copy button puts the plain text "Music" on the clipboard, then
                        // closes the dialog.
                        cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        mClipData =
                                ClipData.newPlainText("Label", "Music");
                        cm.setPrimaryClip(mClipData);
                        dialog.dismiss();
                        Toast.makeText(getBaseContext(), "Already pasted to clipboard", Toast.LENGTH_LONG).show();

                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }


    /**
     * The constructor creates each fragment only once, so rebuilding the adapter reuses the same
     * fragment instances. The list is cleared before it is refilled, so a rebuild does not add
     * duplicates.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);


            if (downloadAudioFragment == null) {
                downloadAudioFragment = new J_DownloadAudioFragment();
            }
            if (downloadVideoFragment == null) {
                downloadVideoFragment = new J_DownloadVideoFragment();
            }

            fragmentList.clear();

            // The order here must match getPageTitle: video first, then audio.
            fragmentList.add(downloadVideoFragment);
            fragmentList.add(downloadAudioFragment);

        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Videos";

                case 1:
                    return "Audios";

            }

            // Reached only for positions other than 0 and 1, which two fragments never produce.
            return "main";
        }
    }


    /**
     * When the permission is missing it starts the system request and returns false; the answer
     * comes back in onRequestPermissionsResult under the given code.
     */
    private boolean hasAccessToExtStorage(int code) {
        boolean permission = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        }
        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == EXT_STORAGE_PERM_CODE) {

            // An empty grantResults array, which means the request was cancelled, counts as a
            // denial: a toast is shown and the activity finishes.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Rebuilds the adapter and rebinds the tabs, then requests the ad again.
                pagerAdapter = new PagerAdapter(getSupportFragmentManager());
                pager.setOffscreenPageLimit(fragmentList.size() > 3 ? fragmentList.size() - 1 : fragmentList.size());
                pager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(pager);
                Constants.showAd(this);

            } else {
                Toast.makeText(this, "For get download videos,please give us storage permission", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume are paired so the analytics agent can record the session time on
        // this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
