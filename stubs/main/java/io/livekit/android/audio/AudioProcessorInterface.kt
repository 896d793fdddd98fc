/*
 * Stand-in for the LiveKit Android SDK's audio processing hooks (io.livekit.android.audio):
 * AudioProcessorInterface, the contract of a capture/render processor, and AudioProcessorOptions,
 * which puts one on the microphone (capturePostProcessor).
 */
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)
