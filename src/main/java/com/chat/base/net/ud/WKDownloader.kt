package com.chat.base.net.ud

import android.os.Handler
import android.os.Looper
import com.chat.base.config.WKApiConfig
import com.chat.base.net.OkHttpUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads a URL into a file with the app's HTTP client, one transfer per url and path; progress,
 * success and failure are reported on the main thread with the URL as tag. A cancelled transfer
 * reports nothing and leaves its partial file to the caller.
 */
class WKDownloader private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val calls = ConcurrentHashMap<String, Call>()

    fun download(url: String, savePath: String, listener: WKProgressManager.IProgress) {
        val key = "$url\n$savePath"
        val request = try {
            Request.Builder().url(WKApiConfig.route(url)).get().build()
        } catch (e: IllegalArgumentException) {
            main.post { listener.onFail(url, savePath) }
            return
        }
        val call = OkHttpUtils.getInstance().okHttpClient.newCall(request)
        calls[key]?.cancel()
        calls[key] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finish(key, call) { listener.onFail(url, savePath) }
            }

            override fun onResponse(call: Call, response: Response) {
                val saved = try {
                    response.use { save(it, File(savePath), call) { progress -> main.post { listener.onProgress(url, progress) } } }
                } catch (e: IOException) {
                    false
                }
                finish(key, call) { if (saved) listener.onSuccess(url, savePath) else listener.onFail(url, savePath) }
            }
        })
    }

    fun cancel(url: String, savePath: String) {
        calls.remove("$url\n$savePath")?.cancel()
    }

    private fun save(response: Response, file: File, call: Call, progress: (Int) -> Unit): Boolean {
        val body = response.body
        if (!response.isSuccessful || body == null) return false
        file.parentFile?.mkdirs()
        val total = body.contentLength()
        var written = 0L
        var reported = -1
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(16 * 1024)
                while (!call.isCanceled()) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    val percent = if (total > 0) (written * 100 / total).toInt() else 0
                    if (percent != reported) {
                        reported = percent
                        progress(percent)
                    }
                }
            }
        }
        return !call.isCanceled() && written > 0
    }

    private fun finish(key: String, call: Call, report: () -> Unit) {
        if (call.isCanceled()) return
        calls.remove(key, call)
        main.post(report)
    }

    companion object {
        private val INSTANCE by lazy { WKDownloader() }

        fun getInstance(): WKDownloader = INSTANCE
    }
}
