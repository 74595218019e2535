package com.tornerex.j_tube.j_util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class J_FileUtils {

    /**
     * Sorts the array in place, newest first by last-modified time, and returns it.
     */
    public static File[] sortByDownloadRecentDate(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return files;
    }
}
