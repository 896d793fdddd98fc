package com.chat.base.customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * On-disk queue of diagnostics events, one file per event holding the owner's uid, a newline and
 * the event JSON. Names start with the time written, so listing order is arrival order. Caps: 500
 * entries, 4096 characters per event; past them new events are dropped.
 */
public final class CustomerLogQueue {
    private static final int MAX_ENTRIES = 500;
    private static final int MAX_EVENT_CHARS = 4096;
    private static final String NAME = "[0-9]{13}-[0-9a-f-]{36}\\.json";
    private final File directory;

    public CustomerLogQueue(File directory) {
        this.directory = directory;
    }

    /** Returns the entry, or null when the owner or event is refused or the queue is full. */
    public synchronized File add(String owner, String json) throws IOException {
        if (owner == null || !owner.matches("[A-Za-z0-9_-]{1,128}") || json == null
                || json.length() > MAX_EVENT_CHARS || !json.startsWith("{") || !json.endsWith("}")) return null;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("queue unavailable");
        if (files().length >= MAX_ENTRIES) return null;
        String name = String.format(Locale.ROOT, "%013d-%s", System.currentTimeMillis(), UUID.randomUUID());
        File temporary = new File(directory, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write((owner + "\n" + json).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            temporary.delete();
            throw e;
        }
        File file = new File(directory, name + ".json");
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("queue write failed");
        }
        return file;
    }

    /** The entries of uid in arrival order; unreadable entries are deleted on the way. */
    public synchronized List<File> pending(String uid) {
        List<File> result = new ArrayList<>();
        if (uid == null || uid.isEmpty()) return result;
        for (File file : files()) {
            String[] parts = read(file);
            if (parts == null) file.delete();
            else if (uid.equals(parts[0])) result.add(file);
        }
        return result;
    }

    /** The event JSON of an entry owned by uid, else null. */
    public synchronized String payload(File file, String uid) {
        String[] parts = read(file);
        return parts != null && parts[0].equals(uid) ? parts[1] : null;
    }

    public synchronized boolean ack(File file, String uid) {
        return payload(file, uid) != null && file.delete();
    }

    private File[] files() {
        File[] files = directory.listFiles((dir, name) -> name.matches(NAME));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private String[] read(File file) {
        try {
            if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                    || file.length() > MAX_EVENT_CHARS * 4L + 130) return null;
            String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            return parts.length == 2 && parts[1].startsWith("{") && parts[1].endsWith("}") ? parts : null;
        } catch (IOException unreadable) {
            return null;
        }
    }
}
