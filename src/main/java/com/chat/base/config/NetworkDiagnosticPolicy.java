/*
 * Turns a network exception, or the system's connectivity flags, into a short Chinese message for
 * display.
 */
package com.chat.base.config;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class NetworkDiagnosticPolicy {

    private NetworkDiagnosticPolicy() {
    }

    /**
     * Unmatched exception types, and null, get the generic "request not completed" message.
     */
    public static String failure(Exception exception) {
        if (exception instanceof UnknownHostException) return "DNS 解析失败";
        if (exception instanceof SSLException) return "证书或 TLS 连接失败";
        if (exception instanceof SocketTimeoutException) return "连接超时";
        if (exception instanceof ConnectException) return "连接被拒绝或不可达";
        if (exception instanceof SecurityException) return "网络访问被系统拒绝";
        return "请求未完成";
    }

    /**
     * An inactive network takes precedence over validated.
     */
    public static String connectivity(boolean active, boolean validated) {
        if (!active) return "未发现活动网络，请检查 Wi-Fi / 移动数据";
        // Validated reflects only the system's own check, not whether this app may reach the
        // network.
        return validated
                ? "系统已验证互联网连通；不代表融言已获准联网"
                : "系统未验证互联网连通；以线路实测为准";
    }
}
