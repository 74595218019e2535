/*
 * Robolectric tests of MainActivity's start-up and home screen, plus J_FeedbackActivity's send
 * button. setUp clears the static settings held by J_App and IronSource.initActivity, so each test
 * starts from defaults and any ad init seen later can only come from that test's own start. Tests
 * needing other settings install a FreeMusic through settings() before starting the activity.
 * Checks read the activity's started intents one by one with next(), and dialogs are found by
 * fragment tag after the main looper is idled.
 */
package com.tornerex.j_tube;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.ironsource.mediationsdk.IronSource;
import com.tornerex.EmulatorDetector;
import com.tornerex.j_feedback.FreeMusic;
import com.tornerex.j_feedback.J_FeedbackActivity;
import com.tornerex.j_feedback.J_FeedbackDialogFragment;
import com.tornerex.j_othervideo.J_FacebookActivity;
import com.tornerex.j_othervideo.J_Pinterest;
import com.tornerex.j_othervideo.J_TwitterActivity;
import com.tornerex.j_othervideo.J_Vimeo;
import com.tornerex.j_tube.j_util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and what the home screen does, through MainActivity as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without these resets, settings or the IronSource activity left by an earlier test would
        // leak into the next one.
        J_App.setFreeMusic(null);
        IronSource.initActivity = null;
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so start-up dialogs, ad
        // init and notifications have already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent next(MainActivity activity) {
        // Each call consumes one started intent, so consecutive calls step through them in order.
        // With none left it returns null, and assertOpens fails with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity();
    }

    private FreeMusic settings() {
        // Installed into J_App. Most tests call this before start() so the activity sees the
        // values while starting.
        FreeMusic freeMusic = new FreeMusic();
        J_App.setFreeMusic(freeMusic);
        return freeMusic;
    }

    private void assertOpens(MainActivity activity, Class<?> screen) {
        assertEquals(screen.getName(), next(activity).getComponent().getClassName());
    }

    private void assertClickOpens(MainActivity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        assertOpens(activity, screen);
    }

    private Dialog shownDialog(MainActivity activity, String tag) {
        // Dialog fragments are shown through a fragment transaction that only commits once the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private static void click(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        // Lets any work the button posted run before the test checks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartWritesSettingsAndShowsFullGrid() {
        MainActivity activity = start();

        // Mode 0 is MODE_PRIVATE. Both booleans default to true here, so reading false proves the
        // first start wrote them.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_appname), 0);
        assertFalse(prefs.getBoolean("isFistTime", true));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_notification), true));
        String folder = prefs.getString(app.getString(R.string.pref_dir), null);
        assertTrue(new File(folder).isDirectory());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("DOWNLOAD"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view6).getVisibility());
        // IronSource.initActivity was cleared in setUp, so equality shows this start initialised
        // ads with this activity. Robolectric's default Build is also not taken for an emulator.
        assertEquals(activity, IronSource.initActivity);
        assertFalse(Constants.isEmulator);
    }

    @Test
    public void emulatorDecidedFromBuild() {
        // A one-element array lets the lambda store the answer. The asserts right after expect the
        // callback to have run before detectSimple returns.
        boolean[] result = new boolean[1];
        EmulatorDetector.with(app).detectSimple(isEmulator -> result[0] = isEmulator);
        assertFalse(result[0]);
        // A fingerprint beginning with generic, as on the Android emulator images, makes detection
        // report an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        EmulatorDetector.with(app).detectSimple(isEmulator -> result[0] = isEmulator);
        assertTrue(result[0]);
    }

    @Test
    public void strategyThreeSkipsAdsOnFirstLaunchOnly() {
        // With strategy 3, the first start must leave ads uninitialised, and a second start in the
        // same test must initialise them with the second activity.
        settings().setStrategyAD(3);
        start();
        assertNull(IronSource.initActivity);
        MainActivity second = start();
        assertEquals(second, IronSource.initActivity);
    }

    @Test
    public void chinaOrIndiaGetsReducedGridUntilEightQuickTitleTaps() {
        // A SIM country of in gives the reduced home screen. Search, feedback and the VIP entry
        // are gone, the toolbar is invisible, and the first tile opens Facebook instead of
        // YouTube.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.feedback).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_vip).getVisibility());
        assertClickOpens(activity, R.id.view1, J_FacebookActivity.class);

        // Moves the clock ten seconds on. The taps that follow all happen at that same instant, so
        // they count as quick ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View title = activity.findViewById(R.id.title);
        // Seven taps are not enough. The eighth shows the toast show! and brings back the full
        // grid, with the first tile opening YouTube.
        for (int i = 0; i < 7; i++) title.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
        title.performClick();
        assertEquals("show!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view6).getVisibility());
        assertClickOpens(activity, R.id.view1, J_YoutubeActivity.class);
    }

    @Test
    public void tilesSearchToolbarAndHomeOpenSites() {
        MainActivity activity = start();
        assertClickOpens(activity, R.id.view1, J_YoutubeActivity.class);
        assertClickOpens(activity, R.id.view2, J_FacebookActivity.class);
        assertClickOpens(activity, R.id.view3, J_TwitterActivity.class);
        assertClickOpens(activity, R.id.view4, J_Pinterest.class);
        assertClickOpens(activity, R.id.view5, J_Vimeo.class);
        activity.findViewById(R.id.search).performClick();
        // The search button opens YouTube with an empty YTExtra string rather than none.
        assertEquals("", next(activity).getStringExtra("YTExtra"));
        assertClickOpens(activity, R.id.toolbar, J_YoutubeActivity.class);
        // A RoboMenuItem with android.R.id.home imitates a tap on the action bar's home button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertOpens(activity, J_YoutubeActivity.class);
    }

    @Test
    public void menuSearchOpensYoutubeWithQuery() {
        MainActivity activity = start();
        // A MenuBuilder lets the options menu be inflated without an action bar. setQuery with
        // submit set to true fires the SearchView's submit listener, which must start YouTube with
        // the query.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQuery("cats", true);
        Intent search = next(activity);
        assertEquals(J_YoutubeActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("cats", search.getStringExtra("YTExtra"));
    }

    @Test
    public void shareAndMyDownloadsFromButtonsAndDrawer() {
        MainActivity activity = start();
        activity.findViewById(R.id.share).performClick();
        Intent share = next(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must end with this app's Play Store id parameter, whatever comes before
        // it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.video.downloader.eopiu"));
        activity.findViewById(R.id.nav_share).performClick();
        assertEquals(Intent.ACTION_SEND, next(activity).getAction());
        assertClickOpens(activity, R.id.downloaded, J_MyDownloadActivity.class);
        assertClickOpens(activity, R.id.nav_download, J_MyDownloadActivity.class);
        assertClickOpens(activity, R.id.nav_feedback, J_FeedbackActivity.class);
    }

    @Test
    public void vipOpensPromotionOnGooglePlay() {
        MainActivity activity = start();
        // With default settings the VIP button opens Google Play on this app's own listing.
        activity.findViewById(R.id.feedback).performClick();
        assertEquals("market://details?id=com.video.downloader.eopiu", next(activity).getDataString());

        // Set after start(), so the activity must read the promotion id when clicked, not only at
        // start-up.
        settings().setPromotionID("com.example.promoted");
        activity.findViewById(R.id.nav_vip).performClick();
        assertEquals("market://details?id=com.example.promoted", next(activity).getDataString());

        // With activity checks on, starting an intent that nothing resolves throws. The market URI
        // has no handler, so the activity must fall back to the https Play page, the only intent
        // registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.promoted"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.feedback).performClick();
        // The fallback keeps the promoted id set above.
        assertEquals(web.getDataString(), next(activity).getDataString());
    }

    @Test
    public void removeAdsButtonOnlyForVersion10004() {
        // Remove-ads is hidden with default settings and shown only when versionJMD is 10004.
        assertEquals(View.GONE, start().findViewById(R.id.nav_remove_ads).getVisibility());
        settings().setVersionJMD(10004);
        MainActivity activity = start();
        View removeAds = activity.findViewById(R.id.nav_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        // Its dialog is tagged Remove; the positive button opens this app's Play listing.
        click(shownDialog(activity, "Remove"), Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.video.downloader.eopiu", next(activity).getDataString());
    }

    @Test
    public void updateDialogOpensThisAppOnGooglePlay() {
        settings().setShowUpdate(true);
        MainActivity activity = start();
        // showUpdate makes start-up show the dialog tagged updateAppDialogFromGoogle. Its positive
        // button opens BuildConfig.APPLICATION_ID on Google Play.
        click(shownDialog(activity, "updateAppDialogFromGoogle"), Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, next(activity).getDataString());
    }

    @Test
    public void feedbackDialogShowsOnResumeAfterADownload() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain start shows no feedback dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FeedbackDialogFragment"));

        // Constants.showFeedback marks that a download happened. The dialog appears only on the
        // next resume, hence the pause and resume.
        Constants.showFeedback();
        controller.pause().resume();
        click(shownDialog(activity, "FeedbackDialogFragment"), Dialog.BUTTON_NEGATIVE);
        assertOpens(activity, J_FeedbackActivity.class);
        // The negative button opens the feedback screen and clears the flag, so the dialog is not
        // offered again.
        assertFalse(J_FeedbackDialogFragment.isShowFeedbackDialog(app));
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity activity = start();
        // Back must only ask: the activity stays open until the dialog's positive button is
        // pressed.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchNotificationWhenEnabled() {
        // isFistTime is set to false because a first start writes the notification setting as
        // false, as the first test shows, which would undo the true set here.
        app.getSharedPreferences(app.getString(R.string.pref_appname), 0).edit()
                .putBoolean("isFistTime", false)
                .putBoolean(app.getString(R.string.pref_notification), true).apply();
        start();
        // The notification must use the DOWNLOAD channel, carry the app name as its title and
        // reopen MainActivity when tapped.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("DOWNLOAD", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void feedbackSendsTextToEmailAndRefusesEmpty() {
        J_FeedbackActivity activity = Robolectric.buildActivity(J_FeedbackActivity.class).setup().get();
        // Sending with empty text starts nothing and shows a toast. With text, it starts an
        // ACTION_SENDTO intent carrying that text.
        activity.findViewById(R.id.send).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getLatestToast());
        ((TextView) activity.findViewById(R.id.feedback_text)).setText("Great app");
        activity.findViewById(R.id.send).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Great app", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
