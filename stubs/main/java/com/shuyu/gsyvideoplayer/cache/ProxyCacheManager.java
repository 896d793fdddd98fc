/*
 * Stand-in for GSYVideoPlayer's ProxyCacheManager (com.shuyu.gsyvideoplayer, not served by the
 * registry): the play-while-caching store. A remote URL played with caching is kept as one file per
 * URL in the cache folder; cachePreview tells whether that file is complete there.
 */
package com.shuyu.gsyvideoplayer.cache;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProxyCacheManager {
    /** Size limit of the cache folder, in bytes. */
    public static long DEFAULT_MAX_SIZE = 512L * 1024 * 1024;
    /** Limit of cached files; -1: no limit. */
    public static int DEFAULT_MAX_COUNT = -1;

    private static final ProxyCacheManager INSTANCE = new ProxyCacheManager();

    public static ProxyCacheManager instance() {
        return INSTANCE;
    }

    /** True when the URL is fully cached in the folder. */
    public boolean cachePreview(Context context, File cacheDir, String url) {
        File file = cacheFile(cacheDir, url);
        return file != null && file.isFile() && file.length() > 0;
    }

    /** The cache file of a URL in a folder (null without a folder). */
    public static File cacheFile(File cacheDir, String url) {
        if (cacheDir == null || url == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)) + ".video");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the oldest files while the folder is over DEFAULT_MAX_SIZE or DEFAULT_MAX_COUNT. */
    public static void trim(File cacheDir) {
        File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(".video"));
        if (files == null) return;
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File file : files) total += file.length();
        int count = files.length;
        for (File file : files) {
            if (total <= DEFAULT_MAX_SIZE && (DEFAULT_MAX_COUNT < 0 || count <= DEFAULT_MAX_COUNT)) break;
            total -= file.length();
            count--;
            file.delete();
        }
    }
}
