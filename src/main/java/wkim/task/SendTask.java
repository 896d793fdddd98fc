package wkim.task;

import com.lorvevan.wukongim.entity.WKMsg;

import wkim.entity.SentMessageEntry;

/** One write of a message, and whom to tell when it was written to the socket or failed. */
public class SendTask {
    public interface Callback {
        void onSent(WKMsg message, SentMessageEntry context);

        void onFailed(WKMsg message);
    }

    public final WKMsg message;
    public final SentMessageEntry context;
    public final Callback callback;

    public SendTask(WKMsg message, SentMessageEntry context, Callback callback) {
        this.message = message;
        this.context = context;
        this.callback = callback;
    }
}
