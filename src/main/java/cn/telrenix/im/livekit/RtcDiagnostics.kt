package cn.telrenix.im.livekit

import android.content.Context
import android.net.ConnectivityManager
import com.chat.base.utils.WKLogUtils

/** The call rooms' state changes, with whether a network was up, logged and kept (latest 50). */
object RtcDiagnostics {
    private const val LIMIT = 50
    private val entries = ArrayDeque<String>()

    @JvmStatic
    @JvmOverloads
    fun report(context: Context, roomName: String?, event: String, status: String, detail: String? = null) {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetwork != null
        val line = "room=$roomName event=$event status=$status network=$network" + if (detail == null) "" else " detail=$detail"
        synchronized(entries) {
            entries.addLast(line)
            while (entries.size > LIMIT) entries.removeFirst()
        }
        WKLogUtils.d("RtcDiagnostics", line)
    }

    fun recent(): List<String> = synchronized(entries) { entries.toList() }
}
