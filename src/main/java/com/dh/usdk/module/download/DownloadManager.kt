/*
 * Downloads one file with OkHttp on its worker thread, streams it into the cache, then starts its
 * install. The three volatile fields are written by the download thread and read by SpeedHandler.
 * SpeedHandler is registered under NOTIFICATION_ID before the copy and finished after it, whether
 * the copy ended well or not. Every outcome after the request is built reaches the callback
 * through failed or the install step, both on the UI thread.
 */
package com.dh.usdk.module.download

import android.content.Context
import android.net.Uri
import com.dh.usdk.module.download.internal.SpeedHandler
import com.dh.usdk.module.download.internal.installApk
import com.dh.usdk.module.download.internal.sendLogAndDebugLog
import com.dh.usdk.module.download.internal.switchUiThreadIfNeeded
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an APK into the cache's udownload folder (the FileProvider's path) and installs it.
 * speed (bytes a second), currentLength and totalLength are what SpeedHandler shows meanwhile.
 */
object DownloadManager {
    private const val NOTIFICATION_ID = 0x7D0
    /**
     * Created on the first download and shared by all later ones.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Null until the first response; each download resets them. totalLength is -1 when the server
     * sends no length.
     */
    @Volatile var speed: Long? = null
    @Volatile var currentLength: Long? = null
    @Volatile var totalLength: Long? = null

    /** Answers (0, the file's path) once the install is started, or (-1, the error), on the main thread. */
    fun download(context: Context, url: String, callback: (code: Int, msg: String) -> Unit) {
        // A url that OkHttp cannot parse fails at once, on the caller's thread, before any request
        // is made.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            callback(-1, e.message.orEmpty())
            return
        }
        "download $url".sendLogAndDebugLog()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = failed(e.toString(), callback)

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    response.close()
                    return failed("download failed, http ${response.code()}", callback)
                }
                val dir = File(context.cacheDir, "udownload").apply { mkdirs() }
                // The file is named after the url's last path segment: a url ending in /a/game.apk
                // gives udownload/game.apk. A second download of the same name overwrites it.
                val file = File(dir, Uri.parse(url).lastPathSegment ?: "udownload.apk")
                totalLength = body.contentLength()
                currentLength = 0L
                speed = 0L
                SpeedHandler.addId(NOTIFICATION_ID)
                val start = System.currentTimeMillis()
                try {
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var read = input.read(buffer)
                            while (read >= 0) {
                                output.write(buffer, 0, read)
                                val current = currentLength!! + read
                                currentLength = current
                                // speed is the average since start, not the last chunk's: 4194304
                                // bytes after 2000 ms gives 4194304 * 1000 / 2000 = 2097152 bytes
                                // a second. The maxOf keeps the divisor at least 1 in the first
                                // millisecond.
                                speed = current * 1000 / maxOf(1L, System.currentTimeMillis() - start)
                                read = input.read(buffer)
                            }
                        }
                    }
                } catch (e: IOException) {
                    return failed(e.toString(), callback)
                } finally {
                    // Runs on success and on failure alike, so the progress display is finished
                    // either way.
                    SpeedHandler.finish()
                }
                // The install and its answer run on the UI thread, only after both streams are
                // closed.
                switchUiThreadIfNeeded {
                    if (installApk(file.path)) callback(0, file.path) else callback(-1, "install apk failed")
                }
            }
        })
    }

    /**
     * Logs the message, then hands (-1, msg) to the callback on the UI thread.
     */
    private fun failed(msg: String, callback: (code: Int, msg: String) -> Unit) {
        msg.sendLogAndDebugLog()
        switchUiThreadIfNeeded { callback(-1, msg) }
    }
}
