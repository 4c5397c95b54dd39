/*
 * Measures and deletes file trees by recursing through listFiles(), and turns byte counts into
 * short size labels.
 */
package com.raldavan.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存、下载目录的大小统计与清除
 */
public class DataCleanManager {

    /** 目录（或文件）的总字节数 */
    public static long getFolderSize(File file) {
        // A null or missing path counts as zero bytes, so callers can pass a directory that may
        // not exist yet.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles() returns null when a directory can't be read, and such a directory then adds
        // nothing to the total.
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * 删除目录下的所有文件和子目录
     *
     * @param deleteThisPath 是否连同该目录本身一起删除
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Children are always removed together with their contents. deleteThisPath
                    // only decides what happens to the top path, so false empties the directory
                    // but keeps it.
                    deleteFolderFile(f.getAbsolutePath(), true);
                }
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    /** 格式化大小，如 "1.25MB" */
    public static String getFormatSize(double size) {
        // Each step divides by 1024, and the first value under 1 picks the label. For example,
        // 1310720 bytes gives 1280 KB, then 1.25 MB, so the result is "1.25MB". Anything under
        // 1024 bytes gives "0K".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte).setScale(2, RoundingMode.HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, RoundingMode.HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(2, RoundingMode.HALF_UP).toPlainString() + "GB";
    }
}
