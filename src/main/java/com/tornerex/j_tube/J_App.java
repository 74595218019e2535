/*
 * Runs at process startup: it records the application instance and context in static fields and
 * gives WebView a per-process data directory. It then starts the ad SDK, screen utilities, the
 * file downloader and an emulator check whose result lands in Constants.isEmulator. Static
 * accessors expose the context and a lazily built, shared FreeMusic instance.
 */
package com.tornerex.j_tube;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.liulishuo.filedownloader.FileDownloader;
import com.tornerex.EmulatorDetector;
import com.tornerex.j_feedback.FreeMusic;
import com.tornerex.j_tube.j_util.Constants;
import com.tornerex.util.J_ScreenUtils;

public class J_App extends Application {
    private static J_App app;
    public static volatile FreeMusic freeMusic;

    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mContext = getApplicationContext();
        // WebView.setDataDirectorySuffix must run before any WebView is created in the process, so
        // this call stays ahead of the SDK setup below.
        setWebView(this);

        AppLovinSdk.getInstance( this ).setMediationProvider( AppLovinMediationProvider.MAX );
        AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        } );
        J_ScreenUtils.init(this);
        FileDownloader.setup(this);
        EmulatorDetector.with(this)
                .detectSimple(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        Constants.isEmulator = isEmulator;
                    }
                });
    }
    public void setWebView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            WebView.setDataDirectorySuffix(processName);
        }
    }
    /**
     * Finds this process's name by matching the current pid against the running processes; returns
     * null for a null context or when no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
    /**
     * Depends on onCreate having set app; returns the base context, not the stored application
     * context.
     */
    public static Context getContext() {

        return app.getBaseContext();
    }

    public static FreeMusic getFreeMusic() {
        // Double-checked locking: the volatile field lets the unlocked check see a finished
        // instance, and the locked recheck stops two threads both creating one. setFreeMusic
        // replaces it without locking.
        if (freeMusic == null) {
            synchronized (FreeMusic.class){
                if (freeMusic == null){
                    freeMusic = new FreeMusic();
                }
            }
        }
        return freeMusic;
    }

    public static void setFreeMusic(FreeMusic freeMusic) {
        J_App.freeMusic = freeMusic;
    }
}
