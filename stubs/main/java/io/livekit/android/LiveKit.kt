/*
 * Stand-in for the LiveKit Android SDK's entry point (io.livekit.android.LiveKit, LiveKitOverrides,
 * AudioOptions): creates a Room whose microphone runs the capture post-processor given in the
 * overrides. Only the members the app calls.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext.applicationContext, overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor)
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioProcessorOptions: AudioProcessorOptions? = null)
