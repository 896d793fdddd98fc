/*
 * Exercises EndpointRace.measure, which probes nodes on three executors within a time budget and
 * returns their measurements. The race helper wraps each probe to record the thread that ran each
 * node. It then renders the results as the id plus "+" for healthy or "-" otherwise. The tests
 * check several things. A healthy candidate ends the race unless all results are wanted. Throwing
 * or null probes are dropped. Slow probes are cut short and interrupted while later ones keep part
 * of the budget. A rejected fallback leaves its time to the primary tier.
 */
package com.chat.base.config;

import static org.junit.Assert.*;

import com.chat.base.config.EndpointRace.Measurement;
import com.chat.base.config.NetworkDirectory.Node;

import org.junit.After;
import org.junit.Test;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.Collectors;

public class EndpointRaceTest {
    /**
     * PRIMARY has no connect IP on the API host. DIRECT pins that same host to an IP, EDGE uses
     * another host, and PAGES uses the directory's pages host.
     */
    private static final Node PRIMARY = node("p", "", "api.service.example");
    private static final Node DIRECT = node("d", "203.0.113.10", "api.service.example");
    private static final Node EDGE = node("e", "", "api-edge.service.example");
    private static final Node PAGES = node("g", "", NetworkDirectory.PAGES_HOST);
    private static final List<Node> ALL = Arrays.asList(PRIMARY, DIRECT, EDGE, PAGES);

    /**
     * Thread names mark the executor. They are passed to measure in this order: primary, fallback,
     * independent.
     */
    private final ExecutorService[] pools = {pool("primary"), pool("fallback"), pool("independent")};
    /**
     * Maps node id to executor thread name, showing which pool ran each probe and which nodes were
     * probed at all.
     */
    private final Map<String, String> threads = new ConcurrentHashMap<>();

    private static Node node(String id, String connectIp, String host) {
        return new Node(id, "https://" + host, connectIp, host, 443, 0);
    }

    private static ExecutorService pool(String name) {
        return Executors.newCachedThreadPool(task -> new Thread(task, name));
    }

    @After
    public void stop() {
        // shutdownNow interrupts probes still sleeping, so they do not run into later tests.
        for (ExecutorService pool : pools) pool.shutdownNow();
    }

    private String race(List<Node> nodes, Predicate<Node> candidate, Function<Node, Measurement> action, int timeoutMs, boolean all) {
        return EndpointRace.measure(nodes, candidate, node -> {
            threads.put(node.id, Thread.currentThread().getName());
            return action.apply(node);
        }, pools[0], pools[1], pools[2], timeoutMs, all).stream()
                .map(result -> result.node.id + (result.healthy ? "+" : "-")).collect(Collectors.joining(","));
    }

    private static Measurement healthy(Node node) {
        return new Measurement(node, true, 1);
    }

    @Test
    public void aHealthyResultEndsTheRaceUnlessAllAreWanted() {
        // With every node a healthy candidate, p's result ends the race and no other node is even
        // probed.
        assertEquals("p+", race(ALL, node -> true, EndpointRaceTest::healthy, 2000, false));
        assertEquals("[p]", threads.keySet().toString());
        // With no candidates and all set, every node is still probed and reported.
        assertEquals(4, race(ALL, node -> false, EndpointRaceTest::healthy, 2000, true).split(",").length);
        assertEquals(4, threads.size());
    }

    @Test
    public void failedProbesAreSkippedAndNodesUseTheirExecutor() {
        // DIRECT throws and EDGE returns null, so both vanish from the results. PRIMARY reports
        // unhealthy, so the race goes on until PAGES answers healthy.
        assertEquals("p-,g+", race(ALL, node -> true, node -> {
            if (node == DIRECT) throw new IllegalStateException("probe failed");
            return node == EDGE ? null : new Measurement(node, node == PAGES, 1);
        }, 2000, false));
        // API-host nodes p and e ran on the primary pool, the direct node d on fallback, and the
        // pages node g on independent.
        assertEquals("{d=fallback, e=primary, g=independent, p=primary}", new TreeMap<>(threads).toString());
    }

    @Test
    public void slowStagesLeaveTimeForLaterOnesAndAreInterrupted() throws InterruptedException {
        // Counts one interrupt from each of the two races below.
        CountDownLatch interrupted = new CountDownLatch(2);
        Function<Node, Measurement> primaryHangs = node -> {
            if (node != PRIMARY) return healthy(node);
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return null;
        };
        // The primary tier keeps half of a short budget for the fallback tier ...
        assertEquals("e+", race(Arrays.asList(PRIMARY, EDGE), node -> true, primaryHangs, 1000, false));
        // ... and within a tier, non-direct nodes get half the budget when direct nodes follow.
        assertEquals("d+", race(Arrays.asList(PRIMARY, DIRECT), node -> true, primaryHangs, 1000, false));
        // Each race must interrupt its hanging primary probe long before the probe's 10 s sleep
        // ends.
        assertTrue(interrupted.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void aRejectedFallbackLeavesThePrimaryTierItsFullBudget() {
        // The primary probe takes 1400 ms, more than half of the 2000 ms budget. It still wins
        // because EDGE is not a candidate, so no time is held back for the fallback tier.
        assertEquals("p+", race(Arrays.asList(PRIMARY, EDGE), node -> node != EDGE, node -> {
            try {
                Thread.sleep(1_400);
            } catch (InterruptedException e) {
                return null;
            }
            return healthy(node);
        }, 2000, false));
    }
}
