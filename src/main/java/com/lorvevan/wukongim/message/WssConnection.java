/*
 * Makes an OkHttp WebSocket look like an xSocket INonBlockingConnection, so code written for
 * xSocket can run over WSS. connect checks the URL, starts the handshake with this object as the
 * listener, and waits on openLatch for onOpen or onFailure. It then returns a dynamic proxy whose
 * calls all land in invoke. Binary frames from onMessage build up in readBuffer, and dispatchData
 * hands them to the registered IDataHandler, which reads them back through the proxy. Every close
 * or failure path ends in disconnect, which marks the object closed, cancels the socket and
 * notifies an IDisconnectHandler at most once.
 */
package com.lorvevan.wukongim.message;

import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.WKApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IWriteCompletionHandler;

public final class WssConnection extends WebSocketListener implements InvocationHandler {
    /**
     * Cap on unread bytes held in readBuffer: 1 << 20 = 1,048,576. A frame that would push the
     * total past this ends the connection instead of being buffered.
     */
    private static final int MAX_BYTES = 1 << 20;
    /**
     * Shared base client: redirects and automatic retries are off, and connecting is limited to 5
     * s. A read timeout of 0 means OkHttp never drops an idle socket for lack of incoming data.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build();

    public final String id = UUID.randomUUID().toString();
    /**
     * Released exactly once the handshake resolves, by either onOpen or onFailure, and connect
     * blocks on it.
     */
    public final CountDownLatch openLatch = new CountDownLatch(1);
    /**
     * Bytes received but not yet consumed. Every access synchronizes on the buffer itself, because
     * WebSocket callbacks and handler reads run on different threads.
     */
    public final ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * The object handed to callers; each INonBlockingConnection method call on it is routed to
     * invoke on this instance.
     */
    public final INonBlockingConnection connection = (INonBlockingConnection) Proxy.newProxyInstance(
            INonBlockingConnection.class.getClassLoader(), new Class[]{INonBlockingConnection.class}, this);
    public volatile WebSocket webSocket;
    public volatile boolean opened;
    public volatile boolean closed;
    public volatile Throwable failure;
    public volatile Object attachment;
    public volatile Object handler;
    /**
     * Read and set only inside synchronized (this) in disconnect, so onDisconnect fires at most
     * once even when several callbacks tear the connection down at the same time.
     */
    public boolean disconnectNotified;

    /**
     * Returns true only if a full handshake succeeds, and closes that connection right away. I/O
     * failures and rejected URLs both give false, while other runtime exceptions still propagate.
     */
    public static boolean probe(String rawUrl) {
        try {
            connect(rawUrl).close();
            return true;
        } catch (IOException | IllegalArgumentException ignore) {
        }
        return false;
    }

    /** Like probe, but a failure throws its cause. */
    public static void probeOrThrow(String rawUrl) throws IOException {
        connect(rawUrl).close();
    }

    // A URL of the form "endpoint#ip" pins the fixed endpoint's host to the given address.
    public static INonBlockingConnection connect(String rawUrl) throws IOException {
        int anchor = rawUrl.indexOf('#');
        if (anchor < 0) return connect(rawUrl, WKApiConfig.wss(CLIENT), 5_000);
        String endpoint = rawUrl.substring(0, anchor);
        String ip = rawUrl.substring(anchor + 1);
        if (!("wss://" + NetworkDirectory.PAGES_HOST + "/").equals(endpoint) || !RongYanPagesAddress.permits(NetworkDirectory.PAGES_HOST, ip)) {
            throw new IllegalArgumentException("unauthorized fixed WSS endpoint");
        }
        // Derived client that ignores any configured proxy and resolves the Pages host only to the
        // given address; any other host lookup fails with UnknownHostException. It waits 8 s both
        // to connect and, through the 8_000 argument, for the handshake.
        OkHttpClient fixed = CLIENT.newBuilder().proxy(java.net.Proxy.NO_PROXY).dns(host -> {
            if (NetworkDirectory.PAGES_HOST.equals(host)) return Collections.singletonList(InetAddress.getByName(ip));
            throw new UnknownHostException(host);
        }).connectTimeout(8, TimeUnit.SECONDS).build();
        return connect(endpoint, WKApiConfig.wss(fixed), 8_000);
    }

    public static INonBlockingConnection connect(String rawUrl, WebSocket.Factory factory, int timeout) throws IOException {
        URI uri = URI.create(rawUrl);
        // The URL must use wss, name one of the two hosts, use the default port or 443, and have
        // no user info, query or fragment, with a path of exactly "/". A malformed string already
        // fails in URI.create with IllegalArgumentException.
        if (!"wss".equals(uri.getScheme()) || (!NetworkDirectory.IM_WSS_HOST.equals(uri.getHost()) && !NetworkDirectory.PAGES_HOST.equals(uri.getHost()))
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || !"/".equals(uri.getPath())) {
            throw new IllegalArgumentException("unauthorized IM WSS endpoint");
        }
        WssConnection value = new WssConnection();
        // The handshake runs asynchronously, so callbacks can fire before this field is assigned;
        // that is why every later use of webSocket checks for null.
        value.webSocket = factory.newWebSocket(new Request.Builder().url(rawUrl).build(), value);
        boolean opened = false;
        try {
            if (!value.openLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new SocketTimeoutException("IM WSS handshake timeout");
            }
            // An IOException from onFailure is rethrown unchanged and any other failure is
            // wrapped. A connection that resolved without opening, or was closed in the meantime
            // (for example by an early text frame), also fails.
            if (value.failure instanceof IOException) throw (IOException) value.failure;
            if (value.failure != null) throw new IOException("IM WSS handshake failed", value.failure);
            if (!value.opened || value.closed) throw new IOException("IM WSS handshake failed");
            opened = true;
            return value.connection;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that await cleared before reporting the cancellation as
            // an I/O error.
            Thread.currentThread().interrupt();
            throw new IOException("IM WSS cancelled", exception);
        } finally {
            // Every exit other than the successful return lands here, so a timed-out or failed
            // attempt is marked closed. A late onOpen then still leaves isOpen false.
            if (!opened) {
                value.closed = true;
                WebSocket webSocket = value.webSocket;
                if (webSocket != null) webSocket.cancel();
            }
        }
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] arguments) throws IOException {
        // Dispatch goes by method name only, so overloads share a case. write accepts only the
        // (byte[], int, int, IWriteCompletionHandler) form, and unknown names throw
        // UnsupportedOperationException.
        switch (method.getName()) {
            case "getId":
                return id;
            case "write":
                if (arguments.length == 4 && arguments[0] instanceof byte[]
                        && arguments[3] instanceof IWriteCompletionHandler) {
                    if (closed || !opened) throw new IOException("WSS closed");
                    int offset = (int) arguments[1], length = (int) arguments[2];
                    // The bytes go out as one binary frame; send returning false means OkHttp
                    // refused to queue it.
                    if (!webSocket.send(ByteString.of((byte[]) arguments[0], offset, length))) {
                        throw new IOException("WSS write rejected");
                    }
                    ((IWriteCompletionHandler) arguments[3]).onWritten(length);
                    return length;
                }
                throw new UnsupportedOperationException("unsupported WSS write");
            case "setHandler":
                handler = arguments[0];
                // A handler set after the connection has already closed still gets its disconnect
                // notice. Otherwise, data that arrived before any handler existed is delivered
                // now.
                if (closed) disconnect();
                else dispatchData();
                return null;
            case "isOpen":
                return opened && !closed;
            case "available":
                synchronized (readBuffer) { return readBuffer.size(); }
            case "readBytesByLength":
                synchronized (readBuffer) {
                    // Copies the whole buffer, returns the first length bytes and writes the rest
                    // back. For example, 10 buffered bytes and length 4 return bytes 0–3 and leave
                    // 6. A negative length or one larger than the buffer throws before anything is
                    // removed.
                    int length = (int) arguments[0];
                    byte[] source = readBuffer.toByteArray();
                    if (length < 0 || length > source.length) throw new BufferUnderflowException();
                    byte[] result = Arrays.copyOf(source, length);
                    readBuffer.reset();
                    readBuffer.write(source, length, source.length - length);
                    return result;
                }
            case "setAttachment":
                attachment = arguments[0];
                return null;
            case "getAttachment":
                return attachment;
            case "close":
                // Cancels without a closing handshake and, unlike disconnect, sends no disconnect
                // notification.
                closed = true;
                WebSocket webSocket = this.webSocket;
                if (webSocket != null) webSocket.cancel();
                return null;
            // Timeout, autoflush and flush-mode settings have no effect on the WebSocket and are
            // ignored.
            case "setIdleTimeoutMillis":
            case "setConnectionTimeoutMillis":
            case "setAutoflush":
            case "setFlushmode":
                return null;
            // Equality and hash use proxy identity, so each connection differs from every other.
            case "equals":
                return proxy == arguments[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "WssConnection[" + id + ']';
            default:
                break;
        }
        throw new UnsupportedOperationException("unsupported WSS socket operation: " + method.getName());
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        // opened is written before the latch is released, so connect sees it once await returns.
        opened = true;
        openLatch.countDown();
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        if (closed) return;
        synchronized (readBuffer) {
            // Example: with 1,048,000 bytes buffered, a 1,000-byte frame gives 1,049,000 >
            // 1,048,576. The frame is dropped and the connection is torn down while the buffer
            // lock is held.
            if (readBuffer.size() + bytes.size() > MAX_BYTES) { disconnect(); return; }
            byte[] value = bytes.toByteArray();
            readBuffer.write(value, 0, value.length);
        }
        // The handler is called outside the buffer lock; its reads through the proxy take the lock
        // again.
        dispatchData();
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        // Text frames are refused with close code 1003, then the connection is torn down.
        webSocket.close(1003, "binary required");
        disconnect();
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        // failure is stored before the latch is released so connect can report it. After a
        // successful open, releasing the latch again does nothing and only disconnect matters.
        failure = throwable;
        openLatch.countDown();
        disconnect();
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with the same code, then tears down locally.
        webSocket.close(code, "");
        disconnect();
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        disconnect();
    }

    /**
     * Does nothing when the buffer is empty, the connection is closed, or the handler is not an
     * IDataHandler. A BufferUnderflowException from the handler waits for the next frame; any
     * other exception closes the socket and triggers the disconnect notice.
     */
    public final void dispatchData() {
        synchronized (readBuffer) { if (readBuffer.size() == 0) return; }
        Object currentHandler = handler;
        if (closed || !(currentHandler instanceof IDataHandler)) return;
        try {
            ((IDataHandler) currentHandler).onData(connection);
        } catch (BufferUnderflowException waitForMore) {
            // The bytes stay buffered, as readBytesByLength throws before removing any.
        } catch (Exception exception) {
            closed = true;
            WebSocket webSocket = this.webSocket;
            if (webSocket != null) webSocket.cancel();
            disconnect();
        }
    }

    /**
     * Always marks the object closed and cancels the socket. A handler that is not yet an
     * IDisconnectHandler is skipped without setting disconnectNotified, so a later setHandler can
     * still notify. An IOException from the handler is swallowed, but other exceptions propagate.
     */
    public final void disconnect() {
        closed = true;
        WebSocket webSocket = this.webSocket;
        if (webSocket != null) webSocket.cancel();
        Object currentHandler = handler;
        synchronized (this) {
            if (disconnectNotified || !(currentHandler instanceof IDisconnectHandler)) return;
            disconnectNotified = true;
        }
        try {
            ((IDisconnectHandler) currentHandler).onDisconnect(connection);
        } catch (IOException ignore) {
        }
    }
}
