/*
 * Probes a list of nodes in parallel under one overall time budget and collects their
 * measurements. measure runs non-fallback nodes first, then fallback nodes with whatever time is
 * left. measureTier splits each tier into a non-direct stage and then a direct stage, and takes
 * results in completion order until the stage deadline. Unless all is set, only nodes that pass
 * the predicate run, and the search stops after the first stage that yields a healthy result.
 */
package com.chat.base.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public final class EndpointRace {

    /**
     * One node's probe outcome. action may return a subclass of it, and a null return is dropped
     * rather than recorded.
     */
    public static class Measurement {

        public final NetworkDirectory.Node node;
        public final boolean healthy;
        public final long ms;

        public Measurement(NetworkDirectory.Node node, boolean healthy, long ms) {
            this.node = node;
            this.healthy = healthy;
            this.ms = ms;
        }
    }

    /**
     * These apply only when fallback nodes will also run and at least 6000 ms remain: the first
     * tier gets the remainder minus 5500 ms, capped at 2500 ms.
     */
    private static final int PRIMARY_MAX_MS = 2500;
    private static final int FALLBACK_RESERVE_MS = 5500;

    private EndpointRace() {
    }

    /**
     * Passes primary as the independent executor too, so independent nodes run on the primary
     * executor.
     */
    public static <T extends Measurement> List<T> measure(
            List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> predicate,
            Function<NetworkDirectory.Node, T> action,
            ExecutorService primary,
            ExecutorService fallback,
            int timeoutMs,
            boolean all) {
        return measure(nodes, predicate, action, primary, fallback, primary, timeoutMs, all);
    }

    public static <T extends Measurement> List<T> measure(
            List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> predicate,
            Function<NetworkDirectory.Node, T> action,
            ExecutorService primary,
            ExecutorService fallback,
            ExecutorService independent,
            int timeoutMs,
            boolean all) {
        List<T> all_results = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean has_fallback = nodes.stream().anyMatch(node -> node.fallback() && (all || predicate.test(node)));
        // Non-fallback nodes are raced first; fallback nodes only when no healthy result was found.
        for (boolean is_fallback : new boolean[]{false, true}) {
            List<NetworkDirectory.Node> group = new ArrayList<>();
            for (NetworkDirectory.Node node : nodes) if (node.fallback() == is_fallback) group.add(node);
            // Recomputed from the shared deadline, so the fallback tier gets whatever time the
            // first tier left unused. A tier with no eligible node is skipped and spends nothing.
            int stage_timeout = (int) Math.max(0L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            if (group.stream().noneMatch(node -> all || predicate.test(node))) continue;
            if (!is_fallback && has_fallback) {
                // For example, 8000 ms left gives min(2500, 2500) = 2500 ms, leaving about 5500 ms
                // for fallback; 4000 ms left is below 6000, so it is halved to 2000 ms and never
                // drops below 1.
                if (stage_timeout >= 6000) {
                    stage_timeout = Math.min(PRIMARY_MAX_MS, stage_timeout - FALLBACK_RESERVE_MS);
                } else {
                    stage_timeout = Math.max(1, stage_timeout / 2);
                }
            }
            if (stage_timeout > 0) all_results.addAll(measureTier(group, predicate, action, primary, fallback, independent, stage_timeout, all));
            if (!all && all_results.stream().anyMatch(result -> result.healthy)) break;
        }
        return all_results;
    }

    private static <T extends Measurement> List<T> measureTier(
            List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> predicate,
            Function<NetworkDirectory.Node, T> action,
            ExecutorService primary,
            ExecutorService fallback,
            ExecutorService independent,
            int timeoutMs,
            boolean all) {
        List<T> results = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean has_direct = nodes.stream().anyMatch(node -> node.direct() && (all || predicate.test(node)));
        for (boolean is_direct : new boolean[]{false, true}) {
            long stage_deadline = deadline;
            // When direct nodes will run, the non-direct stage gets at most half the budget: with
            // 2500 ms it runs until 1250 ms, and the direct stage until 2500 ms.
            if (!is_direct && has_direct) stage_deadline = Math.min(deadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs / 2));
            BlockingQueue<Future<T>> queue = new LinkedBlockingQueue<>();
            List<Future<T>> futures = new ArrayList<>();
            for (NetworkDirectory.Node node : nodes) {
                if (node.direct() != is_direct || (!all && !predicate.test(node))) continue;
                // Each task gets its own completion service, but all of them share one queue, so
                // polls see futures in finish order. Independent nodes use the independent
                // executor, other direct nodes the fallback executor, and the rest the primary
                // executor.
                futures.add(new ExecutorCompletionService<T>(
                        node.independent() ? independent : (is_direct ? fallback : primary), queue)
                        .submit(() -> action.apply(node)));
            }
            try {
                for (int index = 0; index < futures.size(); index++) {
                    Future<T> future = queue.poll(Math.max(0L, stage_deadline - System.nanoTime()),
                            TimeUnit.NANOSECONDS);
                    // A null means the stage deadline passed; any tasks still unfinished are
                    // abandoned.
                    if (future == null) break;
                    try {
                        // The future is already done, so get does not block; a task that threw
                        // adds nothing.
                        T result = future.get();
                        if (result != null) results.add(result);
                    } catch (ExecutionException ignored) {
                    }
                }
            } catch (InterruptedException cancelled) {
                // Keeps the interrupt flag set, skips any later stage and returns what was
                // gathered so far.
                Thread.currentThread().interrupt();
                break;
            } finally {
                // Interrupts the stragglers of this stage; cancelling a future that has already
                // finished has no effect.
                for (Future<T> future : futures) future.cancel(true);
            }
            if (!all && results.stream().anyMatch(result -> result.healthy)) break;
        }
        return results;
    }
}
