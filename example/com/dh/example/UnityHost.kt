package com.dh.example

import android.os.Looper
import com.dh.stubs.StubServer
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/** The game's main activity. */
class ExampleGameActivity : UnityPlayerDhUActivity()

/** Prints what the web view tells Unity's observer. */
class PrintingWebViewObserver : IWebViewMessage {
    override fun OnJsFuncCall(msg: String?) = println("  webview OnJsFuncCall($msg)")
    override fun OnMessageReceived(msg: String?) = println("  webview OnMessageReceived($msg)")
    override fun OnPageStart(url: String?) = println("  webview OnPageStart($url)")
    override fun OnPageProgressChanged(url: String?, progress: Float) = println("  webview OnPageProgressChanged($url, $progress)")
    override fun OnPageError(url: String, code: Int, msg: String?) = println("  webview OnPageError($url, $code, $msg)")
    override fun OnPageFinish(url: String?) = println("  webview OnPageFinish($url)")
    override fun OnDestroy() = println("  webview OnDestroy()")
    override fun OnHide() = println("  webview OnHide()")
}

/**
 * Plays Unity's part under Robolectric, since Unity can't run here: starts the stand-in server,
 * the application and the game's activity, then makes the calls of a script file, one a line, as
 * Unity's C# would, and prints every UnitySendMessage and every callFunc return.
 *
 * A line is `method | argument | argument ...` (see sample.script); `${server}` stands for the
 * stand-in server's address, and a line starting with # is a comment. A line `webview.method | ...`
 * calls a method of one DhWebViewHelper, made on first use as Unity's C# makes it; in the
 * WebView engine's part, every page it loads loads at once.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHost {
    @Test
    fun run() {
        val server = StubServer()
        val activity = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        var shown = UnityPlayer.messages.size
        var webview: DhWebViewHelper? = null
        File(System.getProperty("script")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println("> $line")
                val parts = line.replace("\${server}", server.url()).split(" | ")
                val target: Any = if (!parts[0].startsWith("webview.")) activity
                else webview ?: DhWebViewHelper().also { it.setMessageObserver(PrintingWebViewObserver()); webview = it }
                val name = parts[0].removePrefix("webview.")
                val method = target.javaClass.methods.first { it.name == name && it.parameterCount == parts.size - 1 }
                val args = method.parameterTypes.zip(parts.drop(1)).map { (type, arg) ->
                    when (type) {
                        Int::class.java -> arg.toInt()
                        Float::class.java -> arg.toFloat()
                        Boolean::class.java -> arg.toBoolean()
                        else -> arg
                    }
                }
                val result = method.invoke(target, *args.toTypedArray())
                if (method.returnType != Void.TYPE) println("  ${parts[0]} returned: $result")
                // Results may come back from other threads (the network): give them a moment.
                repeat(20) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                    webview?.webView?.webView?.let { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }
                }
                UnityPlayer.messages.drop(shown).forEach { (gameObject, methodName, message) ->
                    println("  UnitySendMessage($gameObject, $methodName, $message)")
                }
                shown = UnityPlayer.messages.size
            }
        println("the stand-in log service got ${server.logEvents().size} events")
        server.stop()
    }
}

fun main(args: Array<String>) {
    System.setProperty("script", args.firstOrNull() ?: "example/sample.script")
    val result = JUnitCore.runClasses(UnityHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
