/*
 * Helpers for local files and the shared media store: a directory creator and a video export. The
 * export first inserts a pending MediaStore row, then streams the file into it, and clears the
 * pending flag only after the copy succeeds.
 */
package com.chat.base.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WKFileUtils {

    private WKFileUtils() {
    }

    private static class FileUtilsBinder {
        private static final WKFileUtils UTILS = new WKFileUtils();
    }

    public static WKFileUtils getInstance() {
        return FileUtilsBinder.UTILS;
    }

    public void createFileDir(String dirPath) {
        File dir = new File(dirPath);
        // Existing directories are left alone, and any missing parent directories are created too.
        if (!dir.exists()) dir.mkdirs();
    }

    /** Copies a video file into the shared Movies collection; true when every byte was written. */
    public boolean saveVideoToAlbum(Context context, String path) {
        File source = new File(path);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The display name is the source file's name, while the MIME type is always video/mp4
        // whatever the file holds.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        // IS_PENDING 1 keeps the new row hidden from other apps until the copy has finished and
        // the flag is cleared.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        try (InputStream in = new FileInputStream(source); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new java.io.IOException("no output stream");
            in.transferTo(out);
        } catch (Exception e) {
            // Any failure, including a missing source file or a null output stream, removes the
            // half-written row so no broken entry is left in the gallery.
            resolver.delete(uri, null, null);
            return false;
        }
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return true;
    }
}
