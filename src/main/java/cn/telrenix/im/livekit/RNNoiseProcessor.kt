/*
 * Wraps a native noise suppressor as a LiveKit audio processor: initializeAudioProcessing creates
 * the native instance, processAudio passes frames to it, and resetAudioProcessing rebuilds it at a
 * new rate. Every method touching handle is synchronized on the instance, so a frame is never
 * processed while the handle is being replaced.
 */
package cn.telrenix.im.livekit

import android.util.Log
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer

/**
 * Noise suppression through the native RNNoise library.
 * Only mono direct buffers of exactly 480 samples per frame are processed.
 */
class RNNoiseProcessor : AudioProcessorInterface {
    init {
        System.loadLibrary("rongyan_rnnoise")
    }

    /**
     * Zero means no native instance; isEnabled then reports false and frames pass through
     * untouched.
     */
    private var handle: Long = 0L
    private var channels = 1
    @Volatile
    var processedFrames = 0L
        private set

    override fun getName(): String = "rongyan_rnnoise"

    @Synchronized
    override fun isEnabled(): Boolean = handle != 0L

    @Synchronized
    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        destroy(handle)
        channels = numChannels
        // Any channel count other than 1 leaves handle at 0, turning processing off until the next
        // initialization.
        handle = if (numChannels == 1) create(sampleRateHz, 1) else 0L
        Log.i("RongYanRNNoise", "initialized=${handle != 0L} rate=$sampleRateHz channels=$numChannels")
    }

    @Synchronized
    override fun resetAudioProcessing(newRate: Int) {
        initializeAudioProcessing(newRate, channels)
    }

    @Synchronized
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (handle == 0L || numFrames != 480 || !buffer.isDirect) return
        // A frame is counted only when the native call reports success, and the count is logged on
        // the first and every thousandth.
        if (process(handle, 0, numFrames, buffer)) {
            processedFrames++
            if (processedFrames == 1L || processedFrames % 1_000L == 0L) {
                Log.i("RongYanRNNoise", "processed_frames=$processedFrames")
            }
        }
    }

    private external fun create(rate: Int, channels: Int): Long
    private external fun destroy(handle: Long)
    private external fun process(handle: Long, channel: Int, frames: Int, buffer: ByteBuffer): Boolean
}
