package com.tornerex.j_downloader;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.tornerex.j_othervideo.J_FacebookActivity;
import com.tornerex.j_tube.R;
import com.tornerex.j_tube.j_util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A site screen's media URL -> download screen -> Movies/ or Music/, and the merged mix. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] BYTES = "not really a video, but the bytes must arrive intact".getBytes();
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process computes BasePath at class load; Robolectric keeps the class (and the first
        // test's path) but gives each test its own external storage, which the FileProvider maps.
        Constants.BasePath = Environment.getExternalStorageDirectory().getPath() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        FileDownloader.getImpl().unBindService(); // the next test starts its own service
        for (ServiceController<?> service : services) service.destroy();
        server.stop(0);
    }

    @Test
    public void siteScreenHandsCaughtMediaToDownloadScreen() throws Exception {
        J_FacebookActivity site = Robolectric.buildActivity(J_FacebookActivity.class).setup().get();
        WebView webView = site.findViewById(R.id.webview);
        View download = site.findViewById(R.id.download);
        pageLoads(webView, "https://m.facebook.com/static/app.js");
        assertFalse(download.isEnabled());
        String video = "https://video.example/v/clip.mp4?token=1";
        pageLoads(webView, video);
        assertTrue(download.isEnabled());
        String audio = "https://video.example/a/sound.m4a";
        pageLoads(webView, audio);

        download.performClick();
        Intent started = shadowOf(site).getNextStartedActivity();
        assertEquals(J_DownloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getStringExtra("url"));
        assertEquals(audio, started.getStringExtra("audio"));
        assertEquals(webView.getTitle(), started.getStringExtra("title"));
    }

    @Test
    public void videoIsSavedIntoMoviesThenReportedAsAlreadyDownloaded() throws Exception {
        served.put("/clip.mp4", BYTES);
        grantStorage();
        J_DownloadActivity screen = downloadScreen(url("/clip.mp4"), null, "Clip one");
        screen.findViewById(R.id.video).performClick();
        waitFor(() -> notified("Download Complete"));
        waitFor(() -> ShadowToast.showedToast("Downloaded Clip one"));
        File saved = new File(Constants.BasePath + "Movies/Clip one.mp4");
        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Clip one.mp4").exists());

        screen.findViewById(R.id.video).performClick();
        assertEquals(app.getString(R.string.already_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioNeedsTitleAndPermissionThenIsSavedIntoMusic() throws Exception {
        served.put("/song.mp3", BYTES);
        J_DownloadActivity screen = downloadScreen(url("/clip.mp4"), url("/song.mp3"), "");
        screen.findViewById(R.id.audio).performClick();
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        ((EditText) screen.findViewById(R.id.title)).setText("Song: one");
        screen.findViewById(R.id.audio).performClick();
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        String[] permission = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, permission);
        screen.onRequestPermissionsResult(request, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to download", ShadowToast.getTextOfLatestToast());

        grantStorage();
        screen.onRequestPermissionsResult(request, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> notified("Download Complete"));
        // The title is sanitised for the file name: "Song: one" -> "Song one".
        assertArrayEquals(BYTES, Files.readAllBytes(new File(Constants.BasePath + "Music/Song one.mp3").toPath()));
    }

    @Test
    public void failingUrlPostsErrorNotification() throws Exception {
        grantStorage();
        downloadScreen(url("/missing.mp4"), null, "Missing").findViewById(R.id.video).performClick();
        waitFor(() -> notified("404"));
        waitFor(() -> ShadowToast.showedToast("Download failed"));
        assertFalse(new File(Constants.BasePath + "Movies/Missing.mp4").exists());
    }

    @Test
    public void separateVideoAndAudioAreMergedIntoOneMovie() throws Exception {
        VisualSampleEntry picture = new VisualSampleEntry(VisualSampleEntry.TYPE3); // avc1
        picture.setWidth(1280);
        picture.setHeight(720);
        AudioSampleEntry sound = new AudioSampleEntry(AudioSampleEntry.TYPE3); // mp4a
        sound.setChannelCount(2);
        sound.setSampleRate(44100);
        sound.setSampleSize(16);
        served.put("/clip-720p.mp4", oneTrackMp4("vide", picture));
        served.put("/sound.m4a", oneTrackMp4("soun", sound));
        grantStorage();
        downloadScreen(url("/clip-720p.mp4"), url("/sound.m4a"), "Mixed clip").findViewById(R.id.video).performClick();

        waitFor(() -> notified("Mixed clip downloaded"));
        Notification done = notification("Mixed clip downloaded");
        assertTrue(shadowOf(done.contentIntent).getSavedIntent().getData().getPath().endsWith("/Movies/Mixed clip-720p.mp4"));
        List<String> handlers = new ArrayList<>();
        for (Track track : MovieCreator.build(Constants.BasePath + "Movies/Mixed clip-720p.mp4").getTracks()) {
            handlers.add(track.getHandler());
        }
        Collections.sort(handlers);
        assertEquals(List.of("soun", "vide"), handlers);
    }

    @Test
    public void mixReportsAFailedPartOrMerge() throws Exception {
        served.put("/sound.m4a", BYTES);
        grantStorage();
        // The video part is not on the server.
        downloadScreen(url("/gone-720p.mp4"), url("/sound.m4a"), "Gone").findViewById(R.id.video).performClick();
        waitFor(() -> ShadowToast.showedToast("Download failed"));
        assertFalse(notified("Downloading audio"));

        // Both parts arrive, but the audio file holds only an empty "free" box, so the merge fails.
        ShadowToast.reset();
        served.put("/silent.m4a", new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        served.put("/clip-720p.mp4", oneTrackMp4("vide", new VisualSampleEntry(VisualSampleEntry.TYPE3)));
        downloadScreen(url("/clip-720p.mp4"), url("/silent.m4a"), "Silent").findViewById(R.id.video).performClick();
        waitFor(() -> ShadowToast.showedToast("Download failed"));
        assertFalse(new File(Constants.BasePath + "Movies/Silent-720p.mp4").exists());
    }

    // --- helpers ---

    private J_DownloadActivity downloadScreen(String url, String audio, String title) {
        Intent intent = new Intent(app, J_DownloadActivity.class)
                .putExtra("url", url).putExtra("audio", audio).putExtra("title", title);
        return Robolectric.buildActivity(J_DownloadActivity.class, intent).setup().get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO); // what API 33+ asks for
    }

    /** The WebView asks its client about each request on a background thread. */
    private static void pageLoads(WebView webView, String url) throws InterruptedException {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        Thread network = new Thread(() -> shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
        network.start();
        network.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates FileDownloader's in-process service when the app has asked for it, as Android would. */
    private void startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null && FileDownloadService.SharedMainProcessService.class.getName()
                .equals(intent.getComponent().getClassName())) {
            services.add(Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, intent)
                    .create().startCommand(0, 1));
        }
    }

    /** Runs the main looper (and starts requested services) until done, for at most 20 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            startRequestedService();
            // FileDownloader delivers its callbacks as delayed messages, so the clock must move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private boolean notified(String part) {
        return notification(part) != null;
    }

    /** The showing notification whose title contains part, or null. */
    private Notification notification(String part) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().contains(part)) return n;
        }
        return null;
    }

    /** A valid one-track mp4 (two samples) written by isoparser; the sample bytes are not real media. */
    private static byte[] oneTrackMp4(String handler, SampleEntry entry) throws Exception {
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(1000);
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack(handler) {
            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
            public long[] getSampleDurations() { return new long[]{500, 500}; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return handler; }
            public List<Sample> getSamples() {
                return List.of(new SampleImpl(ByteBuffer.wrap(new byte[]{1, 2, 3})), new SampleImpl(ByteBuffer.wrap(new byte[]{4, 5})));
            }
            public void close() { }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }
}
