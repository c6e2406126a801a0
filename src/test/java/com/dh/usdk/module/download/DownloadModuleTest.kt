/*
 * Downloads a file from a StubServer through Download_download, then checks the progress
 * notification, the answer to Unity, the install intent and the saved file. download clears
 * Unity's messages, starts the call and runs the caller's check. It then waits for the first
 * answer and reduces it to "statusCode data". Each test gets its own server and activity, and the
 * server is stopped after each test.
 */
package com.dh.usdk.module.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.dh.stubs.StubServer
import com.dh.ulibrary.awaitMain
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadModuleTest {
    private val server = StubServer()
    private val activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()

    @After
    fun tearDown() = server.stop()

    /** Downloads name from the stand-in server; gives the statusCode and data Unity gets. */
    private fun download(name: String, check: () -> Unit = {}): String {
        UnityPlayer.messages.clear()
        activity.callFuncWithCallback("Download_download", server.url() + "udownload/" + name, "GameRoot", "OnDownload")
        check()
        val json = JSONObject(awaitMain { UnityPlayer.messages.firstOrNull() }[2]).getJSONObject("argsJson")
        return "${json.getInt("statusCode")} ${json.getString("data")}"
    }

    @Test
    fun downloadShowsItsProgressThenStartsTheInstall() {
        // The file is 4096 bytes, so half of it, 2048 bytes, is the 50 percent progress the check
        // waits for.
        server.putFile("game.apk", ByteArray(4096) { it.toByte() })
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val answer = download("game.apk") {
            val shown = awaitMain {
                // SpeedHandler shows the progress each second of the (Robolectric's) clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                notifications.allNotifications.firstOrNull { it.extras.getInt(Notification.EXTRA_PROGRESS) == 50 }
            }
            assertTrue(shown.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Downloaded 50.00%, "))
        }
        val path = activity.cacheDir.path + "/udownload/game.apk"
        // Success answers 0 with the file's path under the cache dir's udownload folder. The
        // notification is then cleared, and the install intent views the file as an APK through
        // the provider's content URI.
        assertEquals("0 $path", answer)
        awaitMain { notifications.size().takeIf { it == 0 } }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dh.ulibrary.udownload.provider/udownload/game.apk", install.data.toString())
        assertEquals(4096, java.io.File(path).length())
    }

    @Test
    fun aFailingUrlAnswersWithTheError() {
        // A 404 from the server answers -1, with the HTTP code in the data text.
        assertEquals("-1 download failed, http 404", download("missing.apk"))
    }
}
