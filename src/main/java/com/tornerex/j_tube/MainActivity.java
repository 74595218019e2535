/*
 * Shows the launcher screen of a video downloader: a row of site buttons that open per-site
 * browsing activities, a side drawer, and shortcuts to downloads, sharing and a Google Play
 * promotion. onCreate wires the views, asks for media or storage permissions, may show an update
 * dialog, builds the drawer, picks the full or reduced layout from Constants.isCNorIN, and starts
 * ads. On the first launch it also writes default preferences and a download folder path through
 * the static sharedPref. Tapping the title eight times within a second switches the reduced layout
 * to the full one by rerunning initView(true). Pause and resume are forwarded to the analytics and
 * ad SDKs, and each resume may show a feedback dialog.
 */
package com.tornerex.j_tube;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.IronSource;
import com.tornerex.b_dao.Preferences;
import com.tornerex.j_feedback.J_FeedbackActivity;
import com.tornerex.j_feedback.J_FeedbackDialogFragment;
import com.tornerex.j_feedback.J_GooglePlayerHelper;
import com.tornerex.j_feedback.RemoveAdDialogFragment;
import com.tornerex.j_othervideo.J_BaseActivity;
import com.tornerex.j_othervideo.J_FacebookActivity;
import com.tornerex.j_othervideo.J_Pinterest;
import com.tornerex.j_othervideo.J_TwitterActivity;
import com.tornerex.j_othervideo.J_Vimeo;
import com.tornerex.j_tube.j_util.Constants;
import com.tornerex.util.BarUtils;
import com.tornerex.util.J_allinone;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Lint's NewApi check is off for the whole class, so calls newer than the minimum SDK are not
 * flagged; any new call needs its own Build.VERSION check, like the ones below.
 */
@SuppressLint("NewApi")
public class MainActivity extends J_BaseActivity {


      /**
       * Request code passed to both requestPermissions calls in getPermission, so a result
       * callback can tell these requests apart.
       */
      private static final int EXT_STORAGE_PERM_CODE = 0x79E;
    private Toolbar toolbar1;
    private ImageButton search, menu1;
    private ImageView title, view1, view2,view3,view4,view5;
    private ImageButton menu;
    /**
     * Public static and null until onCreate assigns it; every instance then shares the same
     * preferences object.
     */
    public static SharedPreferences sharedPref;
    Toolbar toolbar;
    public static ArrayList<Long> downloadid = new ArrayList();
    private ImageButton vip;
    private ImageButton share;
    private ImageButton mydownload;
  private TextView s;


    public static int counter = 5;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j_activity_main);
         // The channel is created before anything below can post a notification, such as the call
         // guarded at the pref_notification check.
         createNotificationChannel();
        toolbar = findViewById(R.id.toolbar);
        toolbar1 = findViewById(R.id.toolbar1);
        search = findViewById(R.id.search);
        title = findViewById(R.id.title);
        menu = findViewById(R.id.menu);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);
      BarUtils.setStatusBarLightMode(this, false);
        vip = findViewById(R.id.feedback);
        share = findViewById(R.id.share);
        mydownload = findViewById(R.id.downloaded);

        // When Constants.isCNorIN returns true the promotion button is hidden; the drawer's
        // nav_vip entry gets the same check in initNav.
        if (Constants.isCNorIN(this)){
            vip.setVisibility(View.GONE);
        }

    //我的下载
        mydownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,J_MyDownloadActivity.class));
            }
        });
       //分享
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        // Open the promoted app on Google Play
        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to a hard-coded package id when the configured promotion id is null
                // or empty, since TextUtils.isEmpty covers both.
                String promotionID = J_App.getFreeMusic().getPromotionID();
                if(TextUtils.isEmpty(promotionID)) promotionID = "com.video.downloader.eopiu";
                J_GooglePlayerHelper.goToGooglePlay(MainActivity.this,promotionID);
            }
        });
   // The drawer views must be found before initView runs, because the menu listener it sets opens
   // navigationView.
   drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);

        // requestPermissions is asynchronous, so onCreate carries on with the folder setup below
        // without waiting for the user's answer.
        getPermission();
        showUpdateDialog();
        initNav();
        // Passing true gives the full layout with search, toolbar and five site buttons; false
        // gives the reduced four-button layout.
        initView(!Constants.isCNorIN(this));
        initAds();
// Folder
        sharedPref = getSharedPreferences(
                getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        // "isFistTime" defaults to true, so this block runs once on a fresh install and is
        // switched off by the putBoolean below; every key written here is a default for later
        // reads.
        if (sharedPref.getBoolean("isFistTime", true)) {
            String filepath = getResources().getString(R.string.foldername);
            SharedPreferences.Editor edit_sharedPref = sharedPref.edit();


            // The folder path is only built and saved on API 23 and above; on older versions
            // pref_dir is left unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // mkdir creates only the last path segment and its result is only logged, so a
                    // failure does not stop startup.
                    String folder = Environment.getExternalStorageDirectory() + File.separator + filepath;
                    if (!new File(folder).exists()) {
                        if (new File(folder).mkdir()) {
                            Log.d(this.getClass().getSimpleName(), "onCreate: 创建文件夹成功");
                        }else {
                            Log.d(this.getClass().getSimpleName(), "onCreate: 创建文件夹失败");
                        }
                    }

                    // The path is stored even when mkdir failed or the folder already existed.
                    edit_sharedPref.putString(getResources()
                            .getString(R.string.pref_dir), folder);
                } catch (Exception ex) {
                    ex.getMessage();
                    Log.e(this.getClass().getSimpleName(), "onCreate: 创建文件夹",ex);
                }
            }
            edit_sharedPref.putBoolean("isFistTime", false)
                    .putBoolean(getResources().getString(R.string.pref_notification), false)
                    .putBoolean(getResources().getString(R.string.pref_notificationdownloader), true)
                    .putString("user_id", "")
                    .putString("sessionID", "")
                    .putString("cookies", "")
                    .putString("csrf", "")
                    .putString("uname", "")
                    .putString("passwd", "")
                    .putBoolean("intro", false)
                    .putBoolean(getResources().getString(R.string.pref_usernamesaved), false);
            // apply writes to disk in the background but updates the in-memory values at once, so
            // the read of pref_notification just below already sees them.
            edit_sharedPref.apply();

        }



        // On a first launch the block above has just stored false under pref_notification, so no
        // notification is posted then; the true default only applies while the key is absent.
        if (sharedPref.getBoolean(getResources().getString(R.string.pref_notification), true)) {
            try {
                J_allinone.notifications(getResources().getString(R.string.app_name),
                        "Click here to start download video!",
                        R.mipmap.j_ic_launcher, this, MainActivity.class);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }

// Tapping the title several times in quick succession unlocks the full layout
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Keeps a sliding window of the last hitCount tap times: every entry moves one
                    // slot left, dropping the oldest, and the newest time goes in the last slot.
                    System.arraycopy(hits, 1, hits, 0, hits.length - 1);
                    hits[hits.length - 1] = SystemClock.uptimeMillis();
                    // hits[0] holds the tap made hitCount-1 taps earlier. With hitCount 8 and time
                    // 1000, taps at 0, 100, …, 700 ms give hits[0] = 0 ≥ 700 − 1000, so the eighth
                    // tap within one second triggers. Before eight taps hits[0] is still 0 from
                    // the fresh array, and this only passes once uptime exceeds 1000 ms is false,
                    // so early taps do not trigger.
                    if (hits[0] >= (SystemClock.uptimeMillis() - time)) {
                        // A fresh array means the next trigger needs another full run of eight
                        // quick taps.
                        hits = new long[hitCount];
                search.setVisibility(View.VISIBLE);
                    view1.setImageResource(R.drawable.j_icon_youtube);
                    view2.setImageResource(R.drawable.j_icon_facebook);
                    view3.setImageResource(R.drawable.j_icon_twitter);
                    view4.setImageResource(R.drawable.j_icon_pintrest);
                    view5.setImageResource(R.drawable.j_icon_vimeo);
                    view5.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                 findViewById(R.id.view6).setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, "show!", Toast.LENGTH_SHORT).show();
            // Reruns the full branch so search, toolbar and all five buttons get the full-layout
            // listeners, replacing those the reduced branch set.
            initView(true);
                }
            }
        });
    }

    /**
     * Window in milliseconds for the title taps; hitCount is the number of taps required and sets
     * the array length.
     */
    int time = 1000;
    /**
     * hits is sized from hitCount when it is initialised, so hitCount has to be declared before
     * hits, and changing it changes how many taps are needed.
     */
    private int hitCount = 8;
    long[] hits = new long[hitCount];

    /**
     * Returns true only when every checked permission is granted. API 33+ checks notifications and
     * the two media permissions; older versions check READ_EXTERNAL_STORAGE and fix the other two
     * at 0. Each result is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is 0 only
     * if none is denied, e.g. 0 + -1 + 0 = -1 fails.
     */
    private boolean havePermission() {

        int storagePer, storagePer1, storagePer2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePer = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            storagePer1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
            storagePer2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            storagePer = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            storagePer1 = 0;
            storagePer2 = 0;
        }

        return (storagePer + storagePer1 + storagePer2) == PackageManager.PERMISSION_GRANTED;
    }

    private void getPermission() {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The requested set matches the branch havePermission checked, and the whole set is asked
        // for even if only one permission is missing.
        if (!havePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS,}, EXT_STORAGE_PERM_CODE);

            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXT_STORAGE_PERM_CODE);
            }
        }
    }


    /**
     * With isYoutube true, search and toolbar open J_YoutubeActivity with an empty "YTExtra", and
     * view1–view5 open the five site activities. With false, search is removed, the toolbar is
     * made invisible, and the icons shift so view1–view4 open the other four sites. The menu
     * listener is set in both cases.
     */
    private void initView(final boolean isYoutube) {

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(navigationView);
            }
        });
        if (isYoutube) {
        search.setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {

                Intent toYT = new Intent(MainActivity.this, J_YoutubeActivity.class);
      toYT.putExtra("YTExtra", "");
                startActivity(toYT);
            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toYT = new Intent(MainActivity.this, J_YoutubeActivity.class);
                toYT.putExtra("YTExtra", "");
                startActivity(toYT);
            }
        });

            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_YoutubeActivity.class));
                }
            });
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(MainActivity.this, J_FacebookActivity.class));
                }
            });
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_TwitterActivity.class));
                }
            });
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_Pinterest.class));
                }
            });
            view5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_Vimeo.class));
                }
            });
        }else{
            search.setVisibility(View.GONE);
            toolbar.setVisibility(View.INVISIBLE);
            view1.setImageResource(R.drawable.j_icon_facebook);
            view2.setImageResource(R.drawable.j_icon_twitter);
            view3.setImageResource(R.drawable.j_icon_pintrest);
            view4.setImageResource(R.drawable.j_icon_vimeo);

            view5.setImageResource(R.drawable.j_icon_more);
        // INVISIBLE rather than GONE keeps view5's slot, so the button row keeps its spacing.
        view5.setVisibility(View.INVISIBLE);

             // view6 is removed here; the title-tap handler makes it visible again when it unlocks
             // the full layout.
             findViewById(R.id.view6).setVisibility(View.GONE);
        view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_FacebookActivity.class));
                }
            });
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_TwitterActivity.class));
                }
            });
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_Pinterest.class));
                }
            });
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, J_Vimeo.class));
                }
            });



        }
    }

    private void initNav() {
        ImageButton removeAdsBtn = findViewById(R.id.nav_remove_ads);
        // The remove-ads button is made visible only when getVersionJMD returns exactly 10004;
        // otherwise it keeps the layout's visibility, though its listener is attached anyway.
        if (J_App.getFreeMusic().getVersionJMD() == 10004) removeAdsBtn.setVisibility(View.VISIBLE);
         removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RemoveAdDialogFragment().show(getSupportFragmentManager(), "Remove");
            }
        });
        findViewById(R.id.nav_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, J_MyDownloadActivity.class));
            }
        });
        findViewById(R.id.nav_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, J_FeedbackActivity.class));
            }
        });
        findViewById(R.id.nav_share).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
                shareApp();
            }
        });

        // Uses the same region check as the promotion button in onCreate; the listener below is
        // attached whether or not the entry is shown.
        if (Constants.isCNorIN(this)) findViewById(R.id.nav_vip).setVisibility(View.GONE);

        findViewById(R.id.nav_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promotionID = J_App.getFreeMusic().getPromotionID();
                if(TextUtils.isEmpty(promotionID)) promotionID = "com.video.downloader.eopiu";
                J_GooglePlayerHelper.goToGooglePlay(MainActivity.this,promotionID);
            }
        });

    }


    /**
     * Sends a plain-text ACTION_SEND with a fixed store link straight to startActivity, so the
     * system resolves the target or shows its own picker.
     */
    private void shareApp(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App");
     shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.video.downloader.eopiu");
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    private void initUnityAds() {
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The home item opens J_YoutubeActivity with an empty "YTExtra", the same as tapping
            // search or the toolbar.
            case android.R.id.home: {
                Intent intent = new Intent(MainActivity.this, J_YoutubeActivity.class);
                intent.putExtra("YTExtra", "");
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

     getMenuInflater().inflate(R.menu.j_menu_activity_main, menu);
     // A submitted query reaches J_YoutubeActivity through the "YTExtra" extra, while the other
     // entry points pass an empty string.
     MenuItem searchItem = menu.findItem(R.id.menu_search);
     final SearchView searchView = (SearchView) searchItem.getActionView();
     searchView.setQueryHint("Search Video");

     searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String s) {

             // A null or empty query shows a toast instead of opening a search.
             if (!TextUtils.isEmpty(s)) {
                 try {
                     Intent search = new Intent(MainActivity.this, J_YoutubeActivity.class);
                     search.putExtra("YTExtra", s);
                     startActivity(search);
                  } catch (Exception e) {
               e.printStackTrace();
                 }

            } else
       Toast.makeText(getApplicationContext(), "Please enter some text to search.",
      Toast.LENGTH_SHORT).show();

            // clearFocus drops focus from the field after submit, which also hides the soft
            // keyboard.
            searchView.clearFocus();
            // Returning false lets SearchView go on with its default submit handling.
            return false;
         }

         @Override
          public boolean onQueryTextChange(String s) {
             return false;
         }
      });
        // The superclass result decides whether the inflated menu is displayed.
        return super.onCreateOptionsMenu(menu);
     }

    private void createNotificationChannel(){

        //创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_LOW shows notifications without sound. Creating a channel with the
            // existing id "DOWNLOAD" on each onCreate does not reset an importance the user has
            // changed.
            NotificationChannel channel = new NotificationChannel("DOWNLOAD", "downloadMusic", NotificationManager.IMPORTANCE_LOW);//通知重要性开关
            channel.setDescription("download");
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel); //没有的时候创建一个channel
        }
    }

    /**
     * super is not called, so every back press shows this dialog instead of closing the screen
     * directly.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
        ad.setTitle("Exit");
        ad.setMessage("Close App?");
        ad.setPositiveButton("Yes", (dialog, i) -> {
                    // Ends the activity and also removes its task from the recent-apps list.
                    finishAndRemoveTask();
        });
  ad.setNegativeButton("Cancel", (dialog, i) -> {
            dialog.dismiss();
        });
        ad.create().show();


    }


    private void showUpdateDialog() {
        if (J_App.getFreeMusic().isShowUpdate()) {
            // The isFinishing check keeps the dialog fragment from being shown on an activity that
            // is being torn down.
            if (!isFinishing())
                new J_GooglePlayerHelper.updateDialogFragment().show(getSupportFragmentManager(), "updateAppDialogFromGoogle");
        }
    }

    /**
     * Called from onResume on every resume; J_FeedbackDialogFragment.isShowFeedbackDialog decides
     * whether the dialog appears.
     */
    public void showFeedbackDialog() {
        if(J_FeedbackDialogFragment.isShowFeedbackDialog(this)){
            new J_FeedbackDialogFragment().show(getSupportFragmentManager(),"FeedbackDialogFragment");
        }

    }

    /**
     * With strategy 3, ads are not initialised on the run where Preferences reports a first start.
     * The flag is then cleared, so ads start from the next launch. Any other strategy initialises
     * ads on every onCreate.
     */
    private void initAds() {

        if (J_App.getFreeMusic().getStrategyAD() == 3) {
            if (!Preferences.getIns(this).getIsFirst()) {
                Constants.initAd(this);
            }
            Preferences.getIns(this).putIsFirst(false);
        } else {
            Constants.initAd(this);
        }
    }

    static boolean isShow = false;
    /**
     * Forwards the pause to the analytics and ad SDKs after super so their session tracking
     * follows the activity lifecycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
            MobclickAgent.onPause(this);
            IronSource.onPause(this);


    }

    /**
     * Mirrors onPause, resuming the SDK sessions after super.
     */
    @Override
    protected void onResume() {
        super.onResume();

            MobclickAgent.onResume(this);
            IronSource.onResume(this);
            // Runs on every resume, including returns from the site and download screens, so the
            // feedback check is repeated each time.
            showFeedbackDialog();
    }

}
