package com.chat.base.live;

import android.graphics.Bitmap;
import android.os.Handler;

import com.alivc.rtc.AliRtcEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * While the camera is off, keeps the video track published with a still frame (the session's
 * placeholder image, or black) pushed through the engine's external video source from the main
 * thread, about 15 frames a second.
 */
final class LivePlaceholderFrames {
    private static final long FRAME_MS = 66L;
    private final Handler main;
    private final Runnable push = this::push;
    private final List<Runnable> drained = new ArrayList<>();
    private AliRtcEngine engine;
    private IntConsumer result;
    private byte[] frame;
    private int width = 1080, height = 1920;
    private boolean active, reported;

    LivePlaceholderFrames(Handler main) {
        this.main = main;
    }

    boolean active() {
        return active;
    }

    /** onResult gets 0 after the first frame went out, or the failing code (frames then stop). */
    void start(AliRtcEngine target, IntConsumer onResult) {
        if (active) return;
        try {
            target.setExternalVideoSource(true, false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill);
        } catch (RuntimeException error) {
            onResult.accept(-1);
            return;
        }
        engine = target;
        result = onResult;
        reported = false;
        active = true;
        push();
    }

    private void push() {
        if (!active) return;
        if (frame == null) frame = blank(width, height);
        AliRtcEngine.AliRtcRawDataFrame next = new AliRtcEngine.AliRtcRawDataFrame();
        next.format = AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420;
        next.data = frame;
        next.frameWidth = width;
        next.frameHeight = height;
        int code;
        try {
            code = engine.pushExternalVideoFrame(next, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        } catch (RuntimeException error) {
            code = -1;
        }
        IntConsumer report = result;
        if (code != 0) {
            stop();
            report.accept(code);
            return;
        }
        if (!reported) {
            reported = true;
            report.accept(0);
        }
        main.postDelayed(push, FRAME_MS);
    }

    void stop() {
        main.removeCallbacks(push);
        active = false;
        engine = null;
        result = null;
        List<Runnable> waiting = new ArrayList<>(drained);
        drained.clear();
        for (Runnable runnable : waiting) runnable.run();
    }

    /** Stops the frames and runs the given work once they have drained (at once when idle). */
    void afterStop(Runnable runnable) {
        drained.add(runnable);
        stop();
    }

    /** The frame to show; null is a black frame. The bitmap is copied, the caller may recycle it. */
    void image(Bitmap bitmap, int width, int height) {
        this.width = width;
        this.height = height;
        if (bitmap == null) {
            frame = blank(width, height);
            return;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != bitmap) scaled.recycle();
        byte[] yuv = new byte[width * height * 3 / 2];
        int chroma = width * height, quarter = chroma / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x], r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int index = (y / 2) * (width / 2) + x / 2;
                    yuv[chroma + index] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[chroma + quarter + index] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        frame = yuv;
    }

    void close() {
        stop();
        frame = null;
    }

    private static byte[] blank(int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, 0, width * height, (byte) 16);
        java.util.Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        return yuv;
    }
}
