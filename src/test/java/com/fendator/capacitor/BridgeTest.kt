package com.fendator.capacitor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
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

    /**
     * setup takes the activity through create, start and resume, so the bridge and plugins exist.
     */
    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    fun call(plugin: String, method: String, options: Map<String, Any?> = emptyMap()) = answer(post(plugin, method, options))

    /** Posts the call as window.androidBridge.postMessage does and returns its callback id. */
    fun post(plugin: String, method: String, options: Map<String, Any?>): String {
        // Ids are unique within a test, so each answer matches its own call.
        val id = "${++callbackId}"
        val message = JSONObject(mapOf("callbackId" to id, "pluginId" to plugin, "methodName" to method, "options" to JSONObject(options)))
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    /** Waits for the call's answer to reach the web view through window.Capacitor.fromNative. */
    fun answer(id: String): JSONObject {
        var answer = JSONObject()
        await {
            val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript.orEmpty()
            // The answer arrives as fromNative({...}), and the JSON sits between the first "(" and
            // the last ")". Only the latest evaluated script is checked.
            script.contains("\"callbackId\":\"$id\"").also { if (it) answer = JSONObject(script.substringAfter("(").substringBeforeLast(")")) }
        }
        return answer
    }

    fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

    fun JSONObject.error(): String = getJSONObject("error").getString("message")

    /** Runs the plugin thread's and the main looper's work until the condition holds, for ten seconds at most. */
    fun await(condition: () -> Boolean) {
        // 500 rounds with a 20 ms sleep each give the ten seconds, plus running time.
        repeat(500) {
            // Queues a no-op on the plugin thread and waits for it, so work posted there earlier
            // has run.
            CountDownLatch(1).also { latch -> activity.bridge.execute { latch.countDown() } }.await()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
