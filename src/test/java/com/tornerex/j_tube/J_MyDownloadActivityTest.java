/*
 * Robolectric tests of J_MyDownloadActivity's two tabs. Each test writes empty files with chosen
 * modification times under Constants.BasePath, builds the activity, idles the main looper and
 * reads each tab's RecyclerView rows. Deleting goes through MediaIndex: it answers the activity's
 * media lookup with id 7 for the single path held in the static MediaIndex.path, then deletes that
 * file when asked to remove id 7. Constants.BasePath and Constants.isClick are static and shared
 * between tests, which is why the @Before method resets the base path first.
 */
package com.tornerex.j_tube;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tornerex.j_tube.j_util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Downloads: both tabs list, open and delete what is in the download folders. */
@RunWith(RobolectricTestRunner.class)
public class J_MyDownloadActivityTest {

    /** The device's media index, as the media scanner leaves it after a download. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Shared between the test and the provider instance Robolectric creates. It must be set
         * before the delete click, because query calls equals on it and a null would throw.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            // Returns one row with id 7 only when the first selection argument is exactly path.
            // Any other path gets an empty cursor, meaning no media entry.
            if (path.equals(args[0])) cursor.addRow(new Object[]{7});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 only when the URI ends in the id 7 that query handed out and the file at
            // path is really removed. The later exists() check therefore proves the activity
            // looked the file up and then deleted it by that id.
            return uri.getLastPathSegment().equals("7") && new File(path).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void freshStorage() {
        // Each test gets new external storage; a new process would read it afresh.
        Constants.BasePath = Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * Creates an empty file under the current BasePath and sets its modification time in
     * milliseconds since the epoch, which is what the tabs sort on.
     */
    private static void file(String path, long modified) throws Exception {
        File f = new File(Constants.BasePath + path);
        // Creates nested folders such as ADownload/Videos first; createNewFile would fail without
        // them.
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
    }

    private static RecyclerView list(Fragment tab) {
        // Runs pending main-thread work so the tab's list is filled and laid out before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getView().findViewById(R.id.recycler);
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a view holder. For any other position this returns
        // null, and the caller fails with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void tabsListNewestFirstOpenAndDelete() throws Exception {
        file("Movies/old.mp4", 1_000_000_000_000L);
        file("Movies/new.mp4", 1_700_000_000_000L);
        file("Movies/new.m4a", 1_600_000_000_000L);
        file("ADownload/Videos/other.mp4", 1_800_000_000_000L);
        file("Music/song.mp3", 1_000_000_000_000L);
        ActivityController<J_MyDownloadActivity> controller = Robolectric.buildActivity(J_MyDownloadActivity.class).setup();
        J_MyDownloadActivity activity = controller.get();

        RecyclerView videos = list(activity.downloadVideoFragment);
        // Three videos: old and new from Movies, and other from ADownload/Videos. Neither new.m4a
        // nor Music/song.mp3 is counted here.
        assertEquals(3, videos.getAdapter().getItemCount());
        // Titles drop the extension, and Movies is listed newest first (new at 1_700_000_000_000
        // before old at 1_000_000_000_000). Yet other, the newest of all at 1_800_000_000_000,
        // comes last, so the test expects ordering folder by folder.
        assertEquals("new", title(videos, 0));
        assertEquals("old", title(videos, 1));
        assertEquals("other", title(videos, 2));
        // Only the new row, which alone has a same-named .m4a beside it, is expected to show the
        // downloading mark.
        assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.downloading).getVisibility());
        assertEquals(View.GONE, row(videos, 1).findViewById(R.id.downloading).getVisibility());

        // Opens the old video. The intent's data must come through the app's content provider
        // authority, not a file path.
        row(videos, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals("com.video.downloader.eopiu.provider", open.getData().getAuthority());
        // isClick is static: it is set when a file is opened and cleared again by the activity's
        // next resume.
        assertTrue(Constants.isClick);
        controller.pause().resume();
        assertFalse(Constants.isClick);

        RecyclerView audios = list(activity.downloadAudioFragment);
        row(audios, 0).performClick();
        assertEquals("audio/*", shadowOf(activity).getNextStartedActivity().getType());

        // Registers MediaIndex under the media authority, which MediaStore URIs use, so the
        // activity's resolver calls reach it. The path is set before the delete click.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        MediaIndex.path = Constants.BasePath + "Movies/new.mp4";
        row(videos, 0).findViewById(R.id.delete).performClick();
        assertFalse(new File(MediaIndex.path).exists());
        // After the delete there is one video fewer, and old moves up to position 0 in the same
        // RecyclerView.
        assertEquals(2, list(activity.downloadVideoFragment).getAdapter().getItemCount());
        assertEquals("old", title(videos, 0));

        // The storage-permission answer rebuilds both pages from the same fragments.
        activity.onRequestPermissionsResult(1950, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The rebuild keeps the counts: two videos remain, and the audio tab lists one entry.
        assertEquals(2, list(activity.downloadVideoFragment).getAdapter().getItemCount());
        assertEquals(1, list(activity.downloadAudioFragment).getAdapter().getItemCount());
    }

    @Test
    public void emptyOrUnlistableFoldersShowEmptyView() throws Exception {
        // listFiles() gives null for a folder it cannot read, as for a plain file in its place.
        file("Movies", 0);
        // Music also gets a plain file, so neither tab has a folder it can list.
        file("Music", 0);
        J_MyDownloadActivity activity = Robolectric.buildActivity(J_MyDownloadActivity.class).setup().get();
        for (Fragment tab : new Fragment[]{activity.downloadVideoFragment, activity.downloadAudioFragment}) {
            // Both tabs must show the empty view and hide the list rather than fail on the null
            // listing.
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty).getVisibility());
            assertEquals(View.GONE, tab.getView().findViewById(R.id.recycler).getVisibility());
        }
    }

    @Test
    public void folderDialogCopiesMusicToClipboard() {
        J_MyDownloadActivity activity = Robolectric.buildActivity(J_MyDownloadActivity.class).setup().get();
        // The folder icon opens an AlertDialog. Its negative button is expected to copy the text
        // Music to the clipboard once the looper runs any posted work.
        activity.findViewById(R.id.ic_file).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Music", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
