package com.tornerex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tornerex.j_tube.J_MediaItem;
import com.tornerex.j_tube.R;
import com.tornerex.j_tube.j_util.Constants;

import java.io.File;
import java.util.List;

/**
 * Rows of downloaded files: a tap opens the file, the delete control hands it to Delete.
 */
public class J_DownloadAdapter extends RecyclerView.Adapter<J_DownloadAdapter.Holder> {
    private List<J_MediaItem> list;
    private final Activity activity;
    private Delete delete;

    public interface Delete {
        void delete(J_MediaItem item);
    }

    public J_DownloadAdapter(List<J_MediaItem> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    public void setList(List<J_MediaItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setDelete(Delete delete) {
        this.delete = delete;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.j_item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final J_MediaItem item = list.get(position);
        holder.title.setText(item.title);
        holder.downloading.setVisibility(item.isDownloading ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> open(item));
        holder.delete.setOnClickListener(v -> {
            if (delete != null) delete.delete(item);
        });
    }

    private void open(J_MediaItem item) {
        Uri uri = FileProvider.getUriForFile(activity, "com.video.downloader.eopiu.provider", new File(item.path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, item.type == J_MediaItem.Type.Audio ? "audio/*" : "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Constants.isClick = true;
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView downloading;
        final View delete;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            downloading = itemView.findViewById(R.id.downloading);
            delete = itemView.findViewById(R.id.delete);
        }
    }
}
