package cn.telrenix.im.livekit

import com.chat.base.utils.WKLogUtils
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions

/**
 * Puts RNNoise noise suppression on the call microphone (the capture post-processor). Without the
 * native library calls run without suppression.
 */
object CallNoiseCancellation {
    @Volatile
    var processor: RNNoiseProcessor? = null
        private set

    /** The room overrides that put the processor on the microphone. */
    fun overrides(): LiveKitOverrides {
        val current = processor ?: try {
            RNNoiseProcessor().also { processor = it }
        } catch (e: LinkageError) {
            WKLogUtils.e("RongYanRNNoise unavailable: $e")
            null
        }
        return LiveKitOverrides(audioOptions = AudioOptions(AudioProcessorOptions(capturePostProcessor = current)))
    }

    fun reportStatus() {
        val current = processor
        WKLogUtils.d(
            "RongYanRNNoise",
            if (current == null) "status=unavailable"
            else "status=${if (current.isEnabled()) "on" else "off"} processed_frames=${current.processedFrames}"
        )
    }
}
