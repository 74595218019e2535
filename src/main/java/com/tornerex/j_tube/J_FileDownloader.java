/*
 * Downloads media files and places them in the shared Movies or Music folders under
 * Constants.BasePath, reporting progress through notifications and toasts. downloadSingleTask
 * fetches one file with the FileDownloader library into the app's external Downloads directory.
 * CopyAsy then copies it to its final path, deletes the temporary file and reports the result.
 * downloadMix queues an audio (.m4a) and a video (.mp4) download that share one listener and run
 * one after the other; once the video completes, MerTask calls mergeMp4 to mux the audio track
 * into the video with mp4parser. The fluent setters, above all setTitle and setResolution, must
 * run before a download starts, because every path is built from them. Subclasses receive the
 * start and finish events through onFileDownloadStarted and onFileDownloadCompleted.
 */
package com.tornerex.j_tube;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.tornerex.j_tube.j_util.Constants;
import com.tornerex.j_youtube.J_AsyncTaskParallel;
import com.tornerex.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public abstract class J_FileDownloader implements Serializable {
    private static final String TEMP_FILE_NAME = "tmp-";
    private static final Pattern ARTIST_TITLE_PATTERN = Pattern.compile("(.+?)(\\s*?)-(\\s*?)(\"|)(\\S(.+?))\\s*?([&\\*+,-/:;<=>@_\\|]+?\\s*?|)(\\z|\"|\\(|\\[|lyric|official)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Holds the id that DownloadManager.enqueue returns in downloadFromUrl; the receiver compares
     * each completion broadcast against it.
     */
    private long downloadId;
    private Context context;
    private String dirType = null;
    private String title = null;
    private String description = null;
    private String resolution;
    private String outputFileExtension = null;
    /**
     * Matches each run of characters outside ASCII letters, digits and underscore; Java's \w is
     * ASCII-only by default, so accented letters are replaced too.
     */
    private Pattern invalidCharacters = Pattern.compile("[^\\w\\d]+");
    /**
     * downloadByMe overwrites this with the task id that FileDownloader's start() returns, so the
     * progress, cancel and final notifications of one single-file download share an id.
     */
    int downloadNotificationId = 100;
    private int maxLength = 0;
    private int currentLength = 0;
    /**
     * Only downloadSingleTask assigns this, from Constants.notifyId; downloadMix, MerTask and
     * mergeMp4 post and cancel their notifications under whatever value it holds.
     */
    private int notificationId = 0;
    /**
     * Replaced on every getNotification call and wrapped in that call's PendingIntent.
     */
    Intent intent;
    /**
     * This is transient, so serialization skips the receiver. createOnCompleteReceiver recreates
     * it before each registration.
     */
    private transient BroadcastReceiver onComplete;
    NotificationCompat.Builder notifyBuilder;

    /**
     * The tap opens J_MyDownloadActivity unless openFile is true and docFile is non-null; then
     * it opens that file. With progress <= 0 (callers pass -1), no percent or progress bar is
     * shown.
     */
    private NotificationCompat.Builder getNotification(int progress, int max, boolean openFile, String title, String docFile) {
        if (!openFile) {
            intent = new Intent(J_App.getContext(), J_MyDownloadActivity.class);
        } else {
            if (docFile != null) {
                File file = new File(docFile);
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(J_App.getContext(), "com.video.downloader.eopiu.provider", file);
                } else {
                    fileUri = Uri.fromFile(file);
                }
                intent = new Intent(Intent.ACTION_VIEW, fileUri);
                if (docFile.endsWith(".mp4")) {
                    intent.setDataAndType(fileUri, "video/*");
                }
                // Lets the app that handles ACTION_VIEW read the content URI without holding a
                // storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(J_App.getContext(), J_MyDownloadActivity.class);
            }
        }

        PendingIntent pIntent = PendingIntent.getActivity(J_App.getContext(), 0, intent, Constants.getPendingFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(J_App.getContext(), "DOWNLOAD")
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(pIntent)
                .setContentTitle(title);
        if (progress > 0) {
            // The cast to float keeps integer division from truncating to 0; for example 250 of
            // 1000 bytes gives 0.25 * 100 = 25, shown as "25%".
            int progressPercent = (int) ((float) progress / max * 100);
            builder.setContentText(progressPercent + "%");
            builder.setProgress(max, progress, false);
        }
        return builder;
    }

    private void startAlarm(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getDefaultUri returns null when no default notification sound exists, and in that case
        // nothing plays.
        if (notification == null) {
            return;
        }
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }

    NotificationManager getNotificationManager() {
        // Uses the application context, so it works from listener callbacks and background tasks
        // with no Activity at hand.
        return (NotificationManager) J_App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Called from downloadByMe's started callback and, in downloadMix, when the audio task turns
     * pending.
     */
    public abstract void onFileDownloadStarted();


    /**
     * Receives true from CopyAsy or a successful MerTask. It receives false from MerTask on
     * failure and from the error callbacks; in downloadMix that means once for each task that
     * fails.
     */
    public abstract void onFileDownloadCompleted(boolean success);

    /**
     * This uses the system DownloadManager. If isVideo is true it saves to public
     * Movies/<fileName>.mp4, otherwise to Music/<fileName>.mp3. onComplete is built first because
     * it is registered below.
     */
    private void downloadFromUrl(final String youtubeDlUrl, String downloadTitle, final String fileName, boolean isVideo) {


        createOnCompleteReceiver();

        Uri uri = Uri.parse(youtubeDlUrl);

        DownloadManager.Request request = new DownloadManager.Request(uri);


        request.setTitle(downloadTitle);

        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        if (!isVideo) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fileName + ".mp3");
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, fileName + ".mp4");
        }
        // The receiver is registered before enqueue, so it is already listening when this
        // download's completion broadcast is sent.
        ContextCompat.registerReceiver(J_App.getContext(), onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),ContextCompat.RECEIVER_EXPORTED);

        // Stored in the field, not a local, because the receiver reads downloadId only when a
        // broadcast arrives.
        downloadId = getDownloadManager().enqueue(request);


    }

    private void createOnCompleteReceiver() {


        // The receiver reads the downloadId field at receive time, so it matches whichever
        // download was enqueued last. Broadcasts carrying any other id are ignored.
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long receivedDownloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (receivedDownloadId == downloadId) {
                        fileDownloadStatus();
                    }
                }
            }
        };

    }

    private void fileDownloadStatus() {
        // Looks up the row for the matched download and shows an error toast when its status is
        // anything other than STATUS_SUCCESSFUL.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = getDownloadManager().query(query);
        if (c != null && c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri path = Uri.parse(uri);
            } else {
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                showToastLooper("Download Error Please try again");
            }
            c.close();
        }
        // Unregistering here ties one registration to one completed download; downloadFromUrl
        // builds and registers a new receiver each time.
        J_App.getContext().unregisterReceiver(onComplete);
        showToastLooper("Download Complete");
    }

    private void showToastLooper(final String msg) {
        // Toasts need a Looper thread, and the callers include receivers, FileDownloader callbacks
        // and CopyAsy's background work, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(J_App.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call takes a fresh notification id from Constants.notifyId. If isVideo is true the target
     * is Movies/<title>.mp4, otherwise Music/<title>.mp3. A title that was never set appears as
     * "null" in the path.
     */
    public void downloadSingleTask(String downloadUrl, boolean isVideo) {
        // Takes the current shared counter value, then increments it, so consecutive calls get
        // distinct ids.
        notificationId = Constants.notifyId;
        Constants.notifyId++;
        String BasePath;
        if (isVideo) {
            BasePath = Constants.BasePath + "Movies/";
        } else {
            BasePath = Constants.BasePath + "Music/";
        }
        createDirIfMissing(BasePath);

        String savePathf = "";
        String tmpPath = "";
        if (isVideo) {
            savePathf = BasePath + title + ".mp4";
            // The download first lands in the app-specific external Downloads directory and is
            // copied to savePathf only after it completes.
            tmpPath = J_App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + title + ".mp4";
        } else {
            savePathf = BasePath + title + ".mp3";
            tmpPath = J_App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + title + ".mp3";

        }

        // If the final file already exists, for example Music/My Song.mp3 for title "My Song" with
        // isVideo false, the method shows a toast and returns without starting a task or calling
        // either callback.
        File savef = new File(savePathf);
        if (savef.exists()) {
            Toast.makeText(J_App.getContext(), R.string.already_downloaded, Toast.LENGTH_SHORT).show();
            return;
        }

        downloadByMe(tmpPath, downloadUrl, savePathf, isVideo);

    }

    private void downloadByMe(String tmpPath, String downloadUrl, String savePathf, boolean isVideo) {
        // Returns as soon as the task is started. The listener below then drives the notification,
        // the copy and the completion callbacks.
        downloadNotificationId = FileDownloader.getImpl().create(downloadUrl)
                .setPath(tmpPath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void started(BaseDownloadTask baseDownloadTask) {
                        onFileDownloadStarted();
                        showToastLooper("Start Download");
                    }

                    @Override
                    protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
                        // Posts a notification with a percentage on every progress callback under
                        // the same id. openFile is false, so tapping it opens
                        // J_MyDownloadActivity.
                        getNotificationManager().notify(downloadNotificationId, getNotification(soFarBytes, totalBytes, false, "Downloading...", "").build());
                    }

                    @Override
                    protected void completed(BaseDownloadTask baseDownloadTask) {
                        getNotificationManager().cancel(downloadNotificationId);
                        // Removes the progress notification before CopyAsy moves the temporary
                        // file to savePathf and posts the completion notification.
                        new CopyAsy(tmpPath, savePathf).executeInParallel();

                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        // The progress notification is replaced by one titled with the error
                        // message, under the same id. Tapping it opens J_MyDownloadActivity
                        // because openFile is false.
                        getNotificationManager().cancel(downloadNotificationId);

                        showToastLooper("Download Error Please try again" + throwable.getMessage());
                        getNotificationManager().notify(downloadNotificationId, getNotification(-1, 1, false, throwable.getMessage(), savePathf).build());
                        onFileDownloadCompleted(false);
                    }

                    @Override
                    protected void warn(BaseDownloadTask baseDownloadTask) {

                    }
                }).start();
    }

    /**
     * Runs the copy, the deletion of the temporary file and the media scan off the calling thread;
     * doInBackground returns true on every path.
     */
    public class CopyAsy extends J_AsyncTaskParallel<Void, Void, Boolean> {
        String input;
        String output;

        public CopyAsy(String input, String output) {
            this.input = input;
            this.output = output;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            FileUtil.copyFiles(input, output);
            FileUtil.deleteFiles(input);

            try {
                // Any exception from the scan request is swallowed, so the completion notification
                // and the callback still follow.
                MediaScannerConnection.scanFile(J_App.getContext(), new String[]{output}, new String[]{"mp3/*"}, null);

            } catch (Exception e) {

            }
            // Reuses the download's notification id, so this completion notice takes the place of
            // any progress entry. openFile is false, so output is not opened on tap.
            getNotificationManager().notify(downloadNotificationId, getNotification(-1, 1,
                    false, "Download Complete", output).build());
            showToastLooper("Download Complete");
            Constants.showFeedback();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFileDownloadCompleted(result);
        }
    }

    public String getBasePath() {
        // App-specific external Downloads directory, which holds the two parts of a downloadMix
        // before they are merged.
        return J_App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public void downloadMix(final String downloadUrl, final String audioUrl) {
        String BasePath = getBasePath();
        createDirIfMissing(BasePath);

        // For example, title "Clip" and resolution "720p" give <Downloads>/Clip-720p.mp4 and
        // <Downloads>/Clip.m4a; the listener below tells the two tasks apart by these extensions.
        final String savePathf = BasePath + "/" + title + "-" + resolution + ".mp4";
        final String audioPathf = BasePath + "/" + title + ".m4a";
        FileDownloadListener fileDownloadListener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {
                // Only the audio task's pending event fires the start callback and the "please
                // wait" notification, so both fire once per downloadMix.
                if (baseDownloadTask.getPath().contains(".m4a")) {
                    onFileDownloadStarted();
                    getNotificationManager().notify(notificationId, getNotification(-1, 1, false, "Downloading audio , please wait", savePathf).build());
                }
            }

            @Override
            protected void connected(BaseDownloadTask baseDownloadTask, String s, boolean b, int i, int i1) {

            }

            @Override
            protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
                // Both tasks report here under the same notificationId. The audio task was created
                // with setCallbackProgressTimes(0), which in this library gives no progress
                // callbacks, so the bar follows the video.
                getNotificationManager().notify(notificationId, getNotification(soFarBytes, totalBytes, false, "Downloading " + title, savePathf).build());

            }

            @Override
            protected void blockComplete(BaseDownloadTask baseDownloadTask) {

            }

            @Override
            protected void retry(BaseDownloadTask baseDownloadTask, Throwable cause, int retryingTimes, int soFarBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask baseDownloadTask) {

                // The merge starts only when the video task completes. checkDownload confirms that
                // the .m4a is also on disk; if it is not, a toast is shown and the completion
                // callback is not called.
                if (baseDownloadTask.getPath().contains(".mp4")) {
                    if (checkDownload(savePathf, audioPathf)) {
                        new MerTask(savePathf, audioPathf).executeInParallel();
                    } else {
                        Toast.makeText(J_App.getContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

            }

            @Override
            protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                // Clears the shared notification and reports failure; each task that fails does
                // this on its own.
                getNotificationManager().cancel(notificationId);
                showToastLooper("Download Error Please try again" + throwable.getMessage());
                onFileDownloadCompleted(false);
            }

            @Override
            protected void warn(BaseDownloadTask baseDownloadTask) {

            }
        };
        // The audio task is enqueued first. In a serial queue it therefore finishes before the
        // video starts, which lets the video's completed callback start the merge.
        FileDownloader.getImpl().create(audioUrl).setCallbackProgressTimes(0)
                .setListener(fileDownloadListener).setPath(audioPathf).asInQueueTask().enqueue();
        FileDownloader.getImpl().create(downloadUrl)
                .setListener(fileDownloadListener).setPath(savePathf).asInQueueTask()
                .enqueue();

        // Starts every queued task bound to this listener; true selects serial execution in
        // enqueue order.
        FileDownloader.getImpl().start(fileDownloadListener, true);
    }

    private void createDirIfMissing(String basePath) {
        File f = new File(basePath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public J_FileDownloader setResolution(String resolution) {
        this.resolution = resolution;
        return this;
    }


    public J_FileDownloader setTitle(String title) {
        // Each run of invalid characters becomes one space, then trim removes the spaces at the
        // ends; for example "Song: Live!" becomes "Song Live". A null title throws
        // NullPointerException from matcher.
        this.title = this.invalidCharacters.matcher(title).replaceAll(" ").trim();
        return this;
    }

    public J_FileDownloader setDescription(String description) {
        this.description = description;

        return this;
    }

    public J_FileDownloader setParent(String parent) {
        this.dirType = parent;

        return this;
    }

    public J_FileDownloader setExt(String ext) {
        this.outputFileExtension = ext;
        return this;
    }


    public J_FileDownloader setContext(Context context) {
        this.context = context;
        return this;
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) J_App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Runs mergeMp4 in the background and maps its result of 1 or 0 to the completion callback.
     */
    public class MerTask extends J_AsyncTaskParallel<Void, Void, Integer> {

        private String video;
        private String audio;

        public MerTask(String video, String audio) {
            this.video = video;
            this.audio = audio;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // A cancelled task skips the merge and returns 0, which onPostExecute handles as a
            // failure.
            if (isCancelled()) {
                return 0;
            }
            return mergeMp4(audio, video);
        }


        @Override
        protected void onPostExecute(Integer result) {
            // 1 means the merged file was renamed into place; anything else clears the
            // notification, shows a failure toast and reports false.
            if (result == 1) {
                onFileDownloadCompleted(true);
                Constants.showFeedback();
            } else {
                getNotificationManager().cancel(notificationId);
                Toast.makeText(J_App.getContext(), "Download failed,please try again", Toast.LENGTH_LONG).show();
                onFileDownloadCompleted(false);
            }
        }
    }


    private boolean checkDownload(String video, String audio) {
        File videof = new File(video);
        File audiof = new File(audio);
        // Both parts must exist, because mergeMp4 reads both files and fails if either is missing.
        if (videof.exists() && audiof.exists()) {
            return true;
        } else {
            return false;
        }

    }

    private int mergeMp4(String audio, String video) {
        String savePath = Constants.BasePath + "Movies/";
        createDirIfMissing(savePath);
        Movie audioMovie, videoMovie;
        try {
            videoMovie = MovieCreator.build(video);
            audioMovie = MovieCreator.build(audio);
            // Adds only the first track of the audio file. The video file's own tracks stay in the
            // container, so the output holds the video tracks plus that audio track.
            videoMovie.addTrack(audioMovie.getTracks().get(0));
            Container outputContainer = new DefaultMp4Builder().build(videoMovie);
            // The millisecond timestamp gives the temporary output a distinct name, so a merge
            // does not overwrite another merge's output while it writes.
            long current = System.currentTimeMillis();
            // try-with-resources closes the stream, and with it the channel, before the source
            // files are deleted.
            try (FileOutputStream fos =
                    new FileOutputStream(new File(savePath + TEMP_FILE_NAME + current + ".mp4"))) {
                outputContainer.writeContainer(fos.getChannel());
            }
            File audiof = new File(audio);
            audiof.delete();
            File videof = new File(video);
            // The notification, rename and scan happen only when deleting the source video
            // succeeds; otherwise the method returns 0 and the merged file keeps its tmp- name.
            if (videof.delete()) {
                File out = new File(savePath + "/" + title + "-" + resolution + ".mp4");
                getNotificationManager().cancel(notificationId);
                // openFile is true here, so tapping this notification opens the merged file at its
                // final path instead of the download list.
                getNotificationManager().notify(notificationId, getNotification(-1, 1, true, title + " downloaded", out.getPath()).build());

                File output = new File(savePath + TEMP_FILE_NAME + current + ".mp4");
                output.renameTo(out);
                scanFile(out.getPath(), J_App.getContext());
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getNotificationManager().cancel(notificationId);
            return 0;
        }
    }

    private void scanFile(String filePath, Context context) {
        try {
            File file = new File(filePath);
            // Asks the media scanner to index the new file so that gallery and player apps can
            // list it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
