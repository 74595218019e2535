/*
 * Holds one media entry: path, audio or video type, title, image path and download flag.
 */
package com.tornerex.j_tube;

public class J_MediaItem {

    public String path;
    public Type type;
    public String title;
    public String imagePath;
    public boolean isDownloading = false;

    public enum Type {
        Audio, Video
    }
}
