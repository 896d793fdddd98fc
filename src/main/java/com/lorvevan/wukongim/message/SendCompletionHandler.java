/*
 * Turns xSocket write completion into the SendTask's callback. A write counts as sent only if its
 * socket is still the connection's current one; otherwise it is reported as failed. Write
 * exceptions are logged and also reported as failed.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.io.IOException;

import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IWriteCompletionHandler;

import wkim.task.SendTask;

public final class SendCompletionHandler implements IWriteCompletionHandler {
    public final WKConnection connection;
    public final INonBlockingConnection socket;
    public final SendTask task;

    public SendCompletionHandler(WKConnection connection, INonBlockingConnection socket, SendTask task) {
        this.connection = connection;
        this.socket = socket;
        this.task = task;
    }

    @Override
    public final void onWritten(int written) {
        // Over WssConnection this runs as soon as the frame is queued, so onSent means queued on
        // the current socket, not delivered.
        if (connection.isCurrentConnection(socket)) task.callback.onSent(task.message, task.context);
        else task.callback.onFailed(task.message);
    }

    @Override
    public final void onException(IOException e) {
        WKLoggerUtils.getInstance().e("WKConnection", "send message failed:" + e.getMessage());
        task.callback.onFailed(task.message);
    }
}
