/*
 * Lists downloaded videos and images from three folders under Constants.BasePath and lets the user
 * delete them through MediaStore. onCreateView creates the adapter over the fragment's list,
 * points its delete callback at deleteByMedia and fills the list folder by folder; a video with a
 * same-named .m4a beside it is flagged as downloading. Deleting maps the path to a row id through
 * getId and getVideoContentUri, which can insert a row when none exists. onResume may show an ad
 * when a shared click flag is set.
 */
package com.tornerex.j_tube;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornerex.J_DownloadAdapter;
import com.tornerex.j_tube.j_util.Constants;
import com.tornerex.j_tube.j_util.J_FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class J_DownloadVideoFragment extends Fragment {
    private ImageView empty;
    private RecyclerView recyclerView;
    private J_DownloadAdapter adapter;
    /**
     * Shared with the adapter; scans append to it and deletes remove from it before it is handed
     * back to the adapter.
     */
    private List<J_MediaItem> list = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.j_fragment_download_video, container, false);
        adapter = new J_DownloadAdapter(list, getActivity());
        adapter.setDelete(new J_DownloadAdapter.Delete() {
            @Override
            public void delete(J_MediaItem item) {
                deleteByMedia(item);
            }
        });
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        empty = view.findViewById(R.id.empty);
        // Cleared first because the field outlives the view, so recreating the view doesn't
        // duplicate entries.
        list.clear();

        // Folders are scanned in the order Movies, Download/Videos, ADownload/Videos; results
        // append, so each folder forms its own sorted group.
        String moviesPath = Constants.BasePath + "Movies";
        getDownloadVideoList(moviesPath);

        String downloadPath = Constants.BasePath + "Download/Videos";
        getDownloadVideoList(downloadPath);

        String videoPath = Constants.BasePath + "ADownload/Videos";
        getDownloadVideoList(videoPath);
        // The empty image shows only when none of the three folders gave a match.
        if (list.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad shows once per setting of the shared flag, since it is cleared right after.
        if (Constants.isClick) {
            Constants.showAd(getActivity());
            Constants.isClick = false;
        }
    }

    /**
     * Appends .mp4, .jpg and .gif files from one folder, all typed as Video; a missing or
     * unreadable folder adds nothing.
     */
    private void getDownloadVideoList(String path) {
        File dir = new File(path); // 파일객체 생성
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();// 해당 디렉토리의 파일 리스트(File[]) 가져오기
        if (files == null) {
            return;
        }
        final List<File> filePathList = new ArrayList<File>(Arrays.asList(files));
        // Removes folders in place; i steps back after each removal so the entry that moves into
        // slot i is checked too.
        for (int i =0 ; i< filePathList.size(); i++) {
            if (!filePathList.get(i).isFile()) {
                filePathList.remove(i);
                i--;
            }
        }
        File[] sourcefiles = J_FileUtils.sortByDownloadRecentDate(filePathList.toArray(new File[filePathList.size()]));
        for (File file : sourcefiles) {
            J_MediaItem mediaItem = new J_MediaItem();
            String fileName = file.getName();
            // Only ".mp4" is stripped for the title, so clip.mp4 becomes clip while pic.jpg keeps
            // the title pic.jpg.
            if (fileName.endsWith(".mp4") || fileName.endsWith(".jpg") || fileName.endsWith(".gif")) {
                String preFileName = fileName.replaceAll("\\.mp4", "");
                mediaItem.path = file.getPath();
                mediaItem.type = J_MediaItem.Type.Video;
                mediaItem.title = preFileName;
                // a matching .m4a next to the video means the download is still in progress
                for (File subFile : sourcefiles) {
                    // The name is cut at the first ".m4a", e.g. clip.m4a or clip.m4a.part both
                    // give clip and flag clip.mp4; only files in this same folder are compared.
                    if (subFile.getName().contains(".m4a")) {
                        String subPreName = subFile.getName().split("\\.m4a")[0];
                        if (preFileName.equals(subPreName))
                            mediaItem.isDownloading = true;
                    }
                }
                list.add(mediaItem);
            }
        }
        adapter.setList(list);
    }


    /**
     * Same flow as the audio delete. A direct delete comes first, then a user-confirmed delete
     * request on API 30 and later when it throws SecurityException. The item leaves the list
     * without waiting for the user's answer. Other exceptions, and SecurityException before API 30,
     * show a toast and keep it.
     */
    private void deleteByMedia(J_MediaItem item) {
        try {
            // getId yields 0 when no MediaStore row matches the path.
            long _id = getId(item.path);
            try {
                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id),
                        MediaStore.Video.Media._ID + " = ?",
                        new String[]{String.valueOf(_id)});
            } catch (SecurityException se) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<Uri> uriList = new ArrayList<Uri>();
                    uriList.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id));
                    PendingIntent pi = MediaStore.createDeleteRequest(getContext().getContentResolver(), uriList);
                    // Opens the system confirmation screen; its outcome is reported under request
                    // code 257.
                    startIntentSenderForResult(pi.getIntentSender(), 257, null, 0, 0, 0, null);
                } else {
                    throw se;
                }
            }
            // Observers of the video collection are told it changed even while confirmation is
            // pending.
            getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);

            this.list.remove(item);
            adapter.setList(this.list);
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
            Toast.makeText(getContext(), "delete failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The URI comes from getVideoContentUri, which may insert a row; the DATA query then runs
     * against that single-row URI and returns its _ID, or 0 for a null or empty cursor.
     */
    private long getId(String path) {
        Uri contentUri = getVideoContentUri(path);
        Cursor cursor = getContext().getContentResolver().query(contentUri,
                null,              // Return all columns
                MediaStore.Video.Media.DATA + "=?",   // Selection criteria
                new String[]{path},  // Select based on the media file path
                null);                      // Use the default sort order
        long id = 0;
        if (cursor == null) {
            return 0;
        } else if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            }
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the URI of the video row whose DATA equals filePath, built from EXTERNAL_CONTENT_URI
     * plus its _ID. With no match it inserts a new row holding only that path and returns the
     * insert's URI, which can be null, so each lookup of an unindexed path adds a MediaStore
     * entry.
     */
    private Uri getVideoContentUri(String filePath) {
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()), "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            return getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

}
