/*
 * Lists downloaded .mp3 files from two folders under Constants.BasePath and lets the user delete
 * them through MediaStore. onCreateView builds the adapter over the fragment's list, wires its
 * delete callback to deleteByMedia, then fills the list by scanning each folder. Deletion maps the
 * file path to a MediaStore row id with getId before removing the row and the list entry. onResume
 * may show an ad when a shared click flag is set.
 */
package com.tornerex.j_tube;

import android.app.PendingIntent;
import android.content.ContentUris;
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

public class J_DownloadAudioFragment extends Fragment {
    private ImageView empty;
    private RecyclerView recyclerView;
    private J_DownloadAdapter adapter;
    /**
     * Handed to the adapter at construction; scans append to it, deletes remove from it, and the
     * same list is passed back to the adapter after each change.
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
        // Cleared before scanning because the field outlives the view, so a recreated view would
        // otherwise list every file twice.
        list.clear();
        // Music is scanned before ADownload/Audios; each scan appends, so entries stay grouped by
        // folder and each group is sorted on its own.
        String musicPath = Constants.BasePath + "Music";
        getDownloadAudioList(musicPath);
        String audioPath = Constants.BasePath +"ADownload/Audios";
        getDownloadAudioList(audioPath);
        // The empty image replaces the list only when neither folder held an .mp3 file.
        if (list.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared right after showing the ad, so later resumes show nothing until it
        // is set again.
        if (Constants.isClick) {
            Constants.showAd(getActivity());
            Constants.isClick = false;
        }
    }

    /**
     * Appends the .mp3 files directly inside one folder; a missing or unreadable folder adds
     * nothing.
     */
    private void getDownloadAudioList(String path) {
        File dir = new File(path); // 파일객체 생성
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();// 해당 디렉토리의 파일 리스트(File[]) 가져오기
        if (files == null) {
            return;
        }
        final List<File> filePathList = new ArrayList<File>(Arrays.asList(files));
        // Drops folders in place; stepping i back after a removal re-checks the entry that shifted
        // into slot i, e.g. [dirA, dirB, song.mp3] loses both folders and keeps the file.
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
            if (fileName.endsWith(".mp3")) {
                // replaceAll removes every ".mp3" match, e.g. song.mp3 becomes the title song.
                String prefile = fileName.replaceAll("\\.mp3", "");
                mediaItem.path = file.getPath();
                mediaItem.type = J_MediaItem.Type.Audio;
                mediaItem.title = prefile;
                list.add(mediaItem);
            }
        }
        adapter.setList(list);
    }

    /**
     * First tries a direct MediaStore delete. On API 30 and later, a SecurityException falls back
     * to a system delete request the user must confirm, with request code 257. Either way the item
     * leaves the list right away, before the user answers. Any other exception, or a
     * SecurityException before API 30, shows a toast and keeps the item listed.
     */
    private void deleteByMedia(J_MediaItem item) {
        try {
            // getId yields 0 when no MediaStore row matches the path.
            long _id = getId(item.path);
            try {
                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id),
                        MediaStore.Audio.Media._ID + " = ?",
                        new String[]{String.valueOf(_id)});
            } catch (SecurityException se) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<Uri> uriList = new ArrayList<Uri>();
                    uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id));
                    PendingIntent pi = MediaStore.createDeleteRequest(getContext().getContentResolver(), uriList);
                    // Launches the system confirmation screen; its outcome is reported under
                    // request code 257.
                    startIntentSenderForResult(pi.getIntentSender(), 257, null, 0, 0, 0, null);
                } else {
                    throw se;
                }
            }
            // Observers of the audio collection are told it changed even while the confirmation is
            // still pending.
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);

            this.list.remove(item);
            adapter.setList(this.list);
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
            Toast.makeText(getContext(), "delete failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the _ID of the audio row whose DATA column equals the full path, or 0 for a null or
     * empty cursor. getContentUriForPath picks the external or internal audio collection by the
     * path's prefix.
     */
    private long getId(String path) {
        Uri audiocontentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor cursor = getContext().getContentResolver().query(audiocontentUri,
                null,              // Return all columns
                MediaStore.Audio.Media.DATA + "=?",   // Selection criteria
                new String[]{path},  // Select based on the media file path
                null);                      // Use the default sort order
        long id = 0;
        if (cursor == null) {
            return 0;
        } else if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            }
        }
        cursor.close();
        return id;
    }
}
