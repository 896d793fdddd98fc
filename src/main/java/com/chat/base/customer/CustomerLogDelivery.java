package com.chat.base.customer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the queued events of one user in batches and removes them once the server took them.
 * One batch is in flight at a time. Done is told the outcome of an upload; when nothing of the
 * user is queued (or a batch is already in flight) nothing is uploaded and Done is not called.
 */
public final class CustomerLogDelivery {
    public interface Completion {
        void complete(Boolean accepted);
    }

    public interface Uploader {
        void upload(String uid, String bearer, String body, Completion completion);
    }

    public interface Done {
        void done(boolean success);
    }

    private static final int MAX_BATCH = 50;
    private static final int MAX_BODY_CHARS = 64 * 1024;
    private final CustomerLogQueue queue;
    private boolean busy;

    public CustomerLogDelivery(CustomerLogQueue queue) {
        this.queue = queue;
    }

    /** Sends up to 50 events of uid as {"events":[...]} under its token. */
    public void flush(String uid, String token, Uploader uploader, Done done) {
        List<File> batch = new ArrayList<>();
        StringBuilder body = new StringBuilder("{\"events\":[");
        synchronized (this) {
            if (busy) return;
            for (File file : queue.pending(uid)) {
                String event = queue.payload(file, uid);
                if (event == null) continue;
                if (batch.size() >= MAX_BATCH || body.length() + event.length() > MAX_BODY_CHARS) break;
                body.append(batch.isEmpty() ? "" : ",").append(event);
                batch.add(file);
            }
            if (batch.isEmpty()) return;
            busy = true;
        }
        try {
            uploader.upload(uid, token, body.append("]}").toString(), accepted -> {
                boolean success = Boolean.TRUE.equals(accepted);
                if (success) for (File file : batch) queue.ack(file, uid);
                synchronized (this) {
                    busy = false;
                }
                done.done(success);
            });
        } catch (RuntimeException e) {
            synchronized (this) {
                busy = false;
            }
            throw e;
        }
    }
}
