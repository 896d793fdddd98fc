package com.chat.base.utils;

import com.chat.base.WKBaseApplication;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Preview leases: a file that a screen previews is placed as {@code <cache>/media_preview/<lease id>}
 * and handed on by its lease id. A lease can be claimed once (claim gives the file, or null when
 * the id is malformed, the file is missing or the lease is already claimed); release deletes the
 * file and ends the lease.
 */
public final class MediaPreviewFiles {
    private static final Set<String> CLAIMED = new HashSet<>();

    private MediaPreviewFiles() {
    }

    public static synchronized File claim(String leaseId) {
        File file = file(leaseId);
        if (file == null || !file.isFile() || !CLAIMED.add(leaseId)) return null;
        return file;
    }

    public static synchronized void release(String leaseId) {
        File file = file(leaseId);
        if (file == null || !CLAIMED.remove(leaseId)) return;
        if (!file.delete() && file.exists()) WKLogUtils.e("Unable to delete preview lease " + leaseId);
    }

    private static File file(String leaseId) {
        if (leaseId == null || !leaseId.matches("[A-Za-z0-9_-]{1,64}")) return null;
        return new File(new File(WKBaseApplication.getInstance().getContext().getCacheDir(), "media_preview"), leaseId);
    }
}
