/*
 * Keeps diagnostic entries as "<uuid>.json" files in one directory, with at most three at a time.
 * Each file holds the owner uid, a newline and a JSON object. add writes a temporary file, syncs
 * it and renames it, so listings only ever see complete entries. pending lists one user's entries
 * and deletes unreadable ones, payload returns a body only to its owner, and ack deletes an entry
 * after the same check. All public methods are synchronized on the instance.
 */
package com.chat.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** 拥有上限且不含令牌的 105 诊断本地队列。 */
public final class Verification105Queue {
    private static final int MAX_ENTRIES = 3;
    private static final int MAX_PAYLOAD_BYTES = 1024;
    private static final int MAX_FILE_BYTES = 2048;
    private final File directory;

    public Verification105Queue(File directory) {
        this.directory = directory;
    }

    public synchronized File add(String uid, String payload) throws IOException {
        // uid 缺失、不合法或载荷过大时不存储诊断事件。
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}") || payload.length() > MAX_PAYLOAD_BYTES) return null;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("queue unavailable");
        cleanTemporary();
        // The uid passed here is only a probe. Its real purpose is that pending deletes malformed
        // entries, so corrupt files do not take up the three slots counted next.
        pending("cleanup");
        // When the queue is full, the new event is dropped. Older entries are never evicted.
        if (files().length >= MAX_ENTRIES) return null;
        File temporary = new File(directory, UUID.randomUUID() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write((uid + "\n" + payload).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            temporary.delete();
            throw e;
        }
        // files() only lists ".json" names, so the entry becomes visible only after this rename.
        // Leftover ".tmp" files are removed by cleanTemporary.
        File file = new File(directory, temporary.getName().replace(".tmp", ".json"));
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("queue write failed");
        }
        return file;
    }

    private File[] files() {
        // 只处理本队列生成的文件名。
        File[] value = directory.listFiles((dir, name) -> name.matches("[0-9a-f-]{36}\\.json"));
        return value == null ? new File[0] : value;
    }

    public synchronized List<File> pending(String uid) throws IOException {
        List<File> result = new ArrayList<>();
        if (uid == null || uid.isEmpty()) return result;
        cleanTemporary();
        for (File file : files()) {
            try {
                if (uid.equals(read(file)[0])) result.add(file);
            } catch (IOException invalid) {
                // An entry that fails validation is deleted, but only if it really sits in this
                // directory.
                if (owned(file)) file.delete();
            }
        }
        return result;
    }

    public synchronized String payload(File file, String currentUid) throws IOException {
        String[] parts = read(file);
        // 登录态缺失仅保留队列；绝不把上一个会话的诊断附送给当前会话。
        return currentUid != null && !currentUid.isEmpty() && currentUid.equals(parts[0]) ? parts[1] : null;
    }

    public synchronized boolean ack(File file, String uid) throws IOException {
        // Returns false and keeps the file if it is invalid or owned by someone else. Otherwise it
        // returns whether the delete succeeded.
        return payload(file, uid) != null && file.delete();
    }

    private boolean owned(File file) throws IOException {
        // Both the canonical and the absolute parent must equal the directory. A name that
        // resolves elsewhere through a link is therefore never deleted.
        return file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                && file.getAbsoluteFile().getParentFile().equals(directory.getAbsoluteFile());
    }

    private void cleanTemporary() throws IOException {
        File[] temporary = directory.listFiles((dir, name) -> name.matches("[0-9a-f-]{36}\\.tmp"));
        if (temporary == null) return;
        for (File file : temporary) if (owned(file)) file.delete();
    }

    private String[] read(File file) throws IOException {
        // Path, size and name are checked before the file is opened.
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || file.length() > MAX_FILE_BYTES || !file.getName().matches("[0-9a-f-]{36}\\.json")) {
            throw new IOException("invalid queue entry");
        }
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            // 本地请求体上限的两倍；绝不把损坏队列读进内存。
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The size cap also applies while reading, because the file may have grown since
                // its length was checked.
                if (out.size() > MAX_FILE_BYTES) throw new IOException("entry too large");
            }
            String content = out.toString("UTF-8");
            // The limit of 2 splits only at the first newline, so any newline inside the payload
            // stays part of it.
            String[] parts = content.split("\n", 2);
            if (parts.length != 2
                    || !parts[0].matches("[A-Za-z0-9_-]{1,128}")
                    || parts[1].length() > MAX_PAYLOAD_BYTES
                    || !parts[1].startsWith("{") || !parts[1].endsWith("}")) {
                throw new IOException("invalid entry");
            }
            return parts;
        }
    }
}
