/*
 * Lists and loads sample images kept under the app's private files directory, one subfolder per
 * label. getLabelCounts walks the label folders and calls getImagesByLabel for each, so both
 * methods share the same rule for what counts as an image. That rule is any regular file, whether
 * or not it decodes. Only getImage actually decodes a file, and it does so on demand from a path
 * taken from a LocalImageItem.
 */
package com.sybedex.sdk.recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 本地样本图片管理：files/local_images/<类别>/ 下每个类别一个文件夹，放该类别的图片
 */
public class LocalImageManager {

    private static final String ROOT_DIR = "local_images";

    private final File mRoot;

    public LocalImageManager(Context context) {
        // The application context is used, so the manager holds no reference to an Activity. The
        // root folder is only named here, never created.
        mRoot = new File(context.getApplicationContext().getFilesDir(), ROOT_DIR);
    }

    public static class LocalImageItem {
        public String filePath;

        public LocalImageItem(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * 类别 -> 图片数量，只计有图片的类别
     */
    public Map<String, Integer> getLabelCounts() {
        Map<String, Integer> counts = new TreeMap<>();
        // listFiles gives null when the root does not exist yet or cannot be read, so a fresh
        // install yields an empty map rather than an exception.
        File[] dirs = mRoot.listFiles(File::isDirectory);
        if (dirs == null) return counts;
        for (File dir : dirs) {
            // The count is of plain files, so a folder holding only unreadable images still gets a
            // count.
            int n = getImagesByLabel(dir.getName()).size();
            if (n > 0) counts.put(dir.getName(), n);
        }
        return counts;
    }

    public List<LocalImageItem> getImagesByLabel(String label) {
        List<LocalImageItem> items = new ArrayList<>();
        File[] files = new File(mRoot, label).listFiles(File::isFile);
        if (files == null) return items;
        // File sorts by path name, which gives a stable, name-ordered list across calls regardless
        // of directory listing order.
        Arrays.sort(files);
        for (File f : files) items.add(new LocalImageItem(f.getAbsolutePath()));
        return items;
    }

    /**
     * 解码失败返回 null
     */
    public Bitmap getImage(String filePath) {
        return filePath == null ? null : BitmapFactory.decodeFile(filePath);
    }
}
