/*
 * Tracks one manifest fetch by generation: begin returns 0 while busy and otherwise a new
 * generation, finish succeeds only for the current busy generation, and cancel bumps the
 * generation so older values stop matching.
 */
package com.chat.uikit.fragment;

/**
 * 同一时刻只允许一个 manifest 拉取生效，取消后立即撤销旧 generation。
 */
final class ShortDramaManifestFlight {

    private int generation;
    private boolean busy;

    synchronized int begin() {
        if (busy) {
            return 0;
        }
        busy = true;
        return ++generation;
    }

    synchronized boolean owns(int value) {
        return busy && generation == value;
    }

    synchronized boolean finish(int value) {
        if (!owns(value)) {
            return false;
        }
        busy = false;
        return true;
    }

    synchronized void cancel() {
        generation++;
        busy = false;
    }
}
