/*
 * Builds one debug log line per call-room event from its room, event, status and optional detail.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.net.ConnectivityManager
import com.chat.base.utils.WKLogUtils

/** The call rooms' state changes, with whether a network was up, logged. */
object RtcDiagnostics {
    @JvmStatic
    @JvmOverloads
    fun report(context: Context, roomName: String?, event: String, status: String, detail: String? = null) {
        // False when the connectivity service is unavailable or no network is active.
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetwork != null
        val line = "room=$roomName event=$event status=$status network=$network" + if (detail == null) "" else " detail=$detail"
        WKLogUtils.d("RtcDiagnostics", line)
    }
}
