package com.fendator.capacitor

import android.os.Looper
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity and calls its plugins as the web page does, through the web view's
 * androidBridge message handler.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var activity: MainActivity
    private var callbackId = 0

    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    /** Returns the answer that reaches the web view, as window.Capacitor.fromNative JavaScript. */
    fun call(plugin: String, method: String, options: String = "{}"): String {
        val id = "${++callbackId}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        var answer = ""
        await { shadowOf(activity.bridge.webView).lastEvaluatedJavascript.orEmpty().also { answer = it }.contains("\"callbackId\":\"$id\"") }
        return answer
    }

    /** Runs the plugin thread's and the main looper's work until the condition holds, for ten seconds at most. */
    fun await(condition: () -> Boolean) {
        repeat(500) {
            CountDownLatch(1).also { latch -> activity.bridge.execute { latch.countDown() } }.await()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
