package com.chat.base.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Staggered first-success race: the items are probed in list order, each one started a stagger
 * after the previous one or at once when an earlier probe fails. The first probe that returns a
 * non-null result wins and the others are cancelled (interrupted); null when none succeeds
 * within the budget.
 */
public final class CFProbeRace {
    public interface Probe<T> {
        /** Returns the item when it passed, null (or throws) when it failed. */
        T attempt(T item) throws Exception;
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cf-probe-race");
        thread.setDaemon(true);
        return thread;
    });

    private CFProbeRace() {
    }

    public static <T> T select(List<T> items, Probe<T> probe, long budgetMillis, long staggerMillis) {
        CompletionService<T> completion = new ExecutorCompletionService<>(POOL);
        List<Future<T>> started = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        int next = 0;
        int running = 0;
        try {
            while (true) {
                if (next < items.size()) {
                    T item = items.get(next++);
                    started.add(completion.submit(() -> probe.attempt(item)));
                    running++;
                }
                if (running == 0) return null;
                long left = deadline - System.nanoTime();
                if (left <= 0) return null;
                Future<T> finished = completion.poll(next < items.size()
                        ? Math.min(left, TimeUnit.MILLISECONDS.toNanos(staggerMillis)) : left, TimeUnit.NANOSECONDS);
                if (finished == null) continue;
                running--;
                try {
                    T value = finished.get();
                    if (value != null) return value;
                } catch (Exception failed) {
                    // A probe that threw counts as failed; the next item starts at once.
                }
            }
        } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            for (Future<T> future : started) future.cancel(true);
        }
    }
}
