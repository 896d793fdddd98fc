/*
 * Checks NetworkDirectory.parse, which reads and validates the network directory JSON, and the
 * messages of NetworkDiagnosticPolicy. Documents are written as single-quoted strings by doc and
 * api, then turned into JSON by parse. The tests cover how API and IM nodes are sorted and
 * filtered and the built-in nodes appended after the listed ones. They also cover how schemas 1
 * and 2 read the enabled flag and edge or pages nodes, and a set of documents and URLs that must
 * be refused with IllegalArgumentException.
 */
package com.chat.base.config;

import static com.chat.base.config.NetworkDirectory.PAGES_HOST;
import static org.junit.Assert.*;

import com.chat.base.config.NetworkDirectory.Node;

import org.junit.Test;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

public class NetworkConfigTest {
    private static final String API = "https://api.service.example";
    private static final String EDGE = "https://api-edge.service.example";
    private static final String MAIN = "{'id':'main','url':'" + API + "','priority':0,'enabled':true}";
    private static final String IM = "{'id':'im','host':'im.service.example','port':5100,'priority':0,'enabled':true}";
    private static final String WS = "{'id':'ws','host':'im-ws.service.example','port':443,'transport':'wss','priority':3,'enabled':true}";
    /**
     * A minimal valid schema-1 document with one API node and one IM node. Most invalid cases
     * below change one part of it.
     */
    private static final String VALID = doc(1, MAIN, IM);

    /**
     * Header values: version 7, ttl 600 s, cooldown 300 s, probe timeout 3000 ms, selection
     * timeout 8000 ms, at most 2 switches.
     */
    private static String doc(int schema, String api, String im) {
        return "{'schema_version':" + schema + ",'version':7,'ttl_seconds':600,'cooldown_seconds':300,'probe_timeout_ms':3000,"
                + "'selection_timeout_ms':8000,'max_switches':2,'api_nodes':[" + api + "],'im_nodes':[" + im + "]}";
    }

    private static String api(String id, String url, int priority, String enabled) {
        // Starts with a comma, so it can only follow another node.
        return ",{'id':'" + id + "','url':'" + url + "','priority':" + priority + ",'enabled':" + enabled + "}";
    }

    /** Documents are written with ' for ". */
    private static NetworkDirectory parse(String doc) {
        // Every apostrophe becomes a double quote, so test values cannot contain one.
        return NetworkDirectory.parse(doc.replace('\'', '"'));
    }

    private static String ids(List<Node> nodes) {
        return nodes.stream().map(node -> node.id).collect(Collectors.joining(","));
    }

    @Test
    public void parseSortsEnabledNodesAndAddsTheIndependentOne() {
        NetworkDirectory directory = parse(doc(1, "{'id':'pinned','url':'" + API + ":8443','connect_ip':'203.0.113.10','priority':1,"
                + "'enabled':true}" + api("edge", EDGE + "/", 5, "true") + api("off", API, 0, "false"), IM + "," + WS));
        // Listed nodes come in ascending priority (pinned 1, edge 5). The disabled node is
        // dropped, and a built-in pages node is appended last.
        assertEquals("pinned,edge,rongyan-pages", ids(directory.api));
        // The origin keeps a non-default port.
        assertEquals(API + ":8443", directory.api.get(0).origin);
        // A connect_ip makes the node direct.
        assertTrue(directory.api.get(0).direct());
        // The trailing slash is stripped from the origin, and port 443 is assumed.
        assertEquals(EDGE, directory.api.get(1).origin);
        assertEquals(443, directory.api.get(1).port);
        assertEquals("im,ws,rongyan-pages-im", ids(directory.im));
        // A wss transport yields a wss URL with a trailing slash and no explicit port.
        assertEquals("wss://im-ws.service.example/", directory.im.get(1).imEndpoint());
    }

    @Test
    public void onlyLiteralTrueEnablesOrCountsAsEdgeUnderSchema1() {
        // Under schema 1, the enabled values 1, "true" and "1" are not literal true, so e1 to e3
        // and the altered WS node are all dropped.
        NetworkDirectory v1 = parse(doc(1, MAIN + api("e1", EDGE, 1, "1") + api("e2", EDGE, 2, "'true'") + api("e3", EDGE, 3, "'1'"),
                IM + "," + WS.replace("true", "1")));
        // No enabled listed edge exists, so a built-in edge node is added to both lists.
        assertEquals("main,rongyan-edge,rongyan-pages", ids(v1.api));
        assertEquals("im,rongyan-edge-im,rongyan-pages-im", ids(v1.im));
        // Under schema 2 a listed edge counts even when disabled; a listed pages node replaces the built-in one.
        NetworkDirectory v2 = parse(doc(2, MAIN + api("e1", EDGE, 1, "false") + api("pg", "https://" + PAGES_HOST, 50, "true"), IM));
        // Under schema 2 the disabled e1 is left out of the API list but still counts as an edge,
        // so no built-in edge is added there. The listed pg node takes the place of the built-in
        // pages node.
        assertEquals("main,pg", ids(v2.api));
        assertEquals("im,rongyan-edge-im,rongyan-pages-im", ids(v2.im));
    }

    @Test
    public void parseRejectsOutOfContractDocuments() {
        // This fragment pins the edge node below to an IP.
        String pinned = "'connect_ip':'203.0.113.10','enabled'";
        // Each entry breaks one rule: text over 65536 characters, schema 3, version 0, ttl 3601,
        // fractional ttl, quoted ttl, selection timeout 2999, an empty API list, 25 API nodes, an
        // id shared by API and IM, an id with a space, and a disabled http node. The rest are a
        // main node with a different connect_ip, a pinned edge node, tcp or port 8443 on the wss
        // node, an IM host on another domain, and a udp transport.
        String[] invalid = {VALID + " ".repeat(65_537 - VALID.length()), doc(3, MAIN, IM), VALID.replace("'version':7", "'version':0"),
                VALID.replace(":600", ":3601"), VALID.replace(":600", ":600.5"), VALID.replace(":600", ":'600'"),
                VALID.replace(":8000", ":2999"), doc(1, "", IM), doc(1, String.join(",", Collections.nCopies(25, "{}")), IM),
                doc(1, MAIN, IM.replace("'im'", "'main'")), doc(1, MAIN.replace("'main'", "'a b'"), IM),
                doc(1, MAIN + api("off", "http://api.service.example", 1, "false"), IM),
                doc(1, MAIN.replace("'enabled'", "'connect_ip':'198.51.100.1','enabled'"), IM),
                doc(1, api("e", EDGE, 1, "true").substring(1).replace("'enabled'", pinned), IM),
                doc(1, MAIN, IM + "," + WS.replace("'wss'", "'tcp'")), doc(1, MAIN, IM + "," + WS.replace("443", "8443")),
                doc(1, MAIN, IM.replace("im.service", "im.evil")), doc(1, MAIN, IM.replace("'port'", "'transport':'udp','port'"))};
        // Each must be refused as the main URL: plain http, a foreign host, a path, a query, a
        // fragment, user info, and port 8443 on the edge or pages host.
        String[] badUrls = {"http://api.service.example", "https://evil.example", API + "/v1", API + "/?q=1", API + "/#f",
                "https://u@api.service.example", EDGE + ":8443", "https://" + PAGES_HOST + ":8443"};
        for (String url : badUrls) assertThrows(url, IllegalArgumentException.class, () -> parse(doc(1, MAIN.replace(API, url), IM)));
        for (String doc : invalid) assertThrows(doc, IllegalArgumentException.class, () -> parse(doc));
        // A null document gets the same exception type.
        assertThrows(IllegalArgumentException.class, () -> NetworkDirectory.parse(null));
    }

    @Test
    public void diagnosticsNameTheFailureTypeAndPutNoNetworkFirst() {
        // Each failure class has its own message: unknown host, TLS handshake, and any other
        // IOException.
        assertEquals("DNS 解析失败", NetworkDiagnosticPolicy.failure(new UnknownHostException()));
        assertEquals("证书或 TLS 连接失败", NetworkDiagnosticPolicy.failure(new SSLHandshakeException("x")));
        assertEquals("请求未完成", NetworkDiagnosticPolicy.failure(new IOException()));
        // With no active network, the no-network message comes first. With a network but no
        // validated internet, the second message says to rely on the measured routes.
        assertEquals("未发现活动网络，请检查 Wi-Fi / 移动数据", NetworkDiagnosticPolicy.connectivity(false, true));
        assertEquals("系统未验证互联网连通；以线路实测为准", NetworkDiagnosticPolicy.connectivity(true, false));
    }
}
