/*
 * Stands in for the Android device: runs the app's launcher activity under Robolectric on this
 * machine. main() starts the local stand-ins found in stubs/ (LlmStub, TtsStub, MarketStub) on
 * 127.0.0.1, points the app's brain setting at the LLM stand-in, opens MainActivity, then types each
 * line read from stdin into the text field, sends it and prints the timeline lines it added.
 */
package net.valremex.andee.stubs

import android.widget.Button
import android.widget.EditText
import net.valremex.andee.MainActivity
import net.valremex.andee.R
import net.valremex.andee.ui.ChatHistory
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts stand-in [name] (object with start(port) or class with (port) and start()) on any port; its port or null. */
private fun startStub(name: String): Int? {
    val c = runCatching { Class.forName("net.valremex.andee.stubs.$name") }.getOrNull() ?: return null
    val obj = runCatching { c.getField("INSTANCE").get(null) }.getOrNull()
    val started: Any = if (obj != null) c.getMethod("start", Int::class.javaPrimitiveType).invoke(obj, 0)
        else c.getConstructor(Int::class.javaPrimitiveType).newInstance(0).let { s -> c.getMethod("start").invoke(s) ?: s }
    val port = when (started) {
        is com.sun.net.httpserver.HttpServer -> started.address.port
        else -> started.javaClass.getMethod("getPort").invoke(started) as Int
    }
    System.err.println("$name on 127.0.0.1:$port")
    return port
}

fun main() {
    startStub("LlmStub")?.let { System.setProperty("andee.llm", "http://127.0.0.1:$it/v1") }
    startStub("TtsStub"); startStub("MarketStub")
    val r = JUnitCore.runClasses(AndeeSession::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    System.exit(if (r.wasSuccessful()) 0 else 1)
}

/** The session on the stand-in device, run by main() through JUnit. */
@RunWith(RobolectricTestRunner::class)
class AndeeSession {
    @Test
    fun session() {
        System.getProperty("andee.llm")?.let { url ->
            RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0).edit()
                .putString("brain_mode", "local").putString("brain_base_url", url)
                .putString("brain_api_key", "local").commit()
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var seen = ChatHistory.snapshot().size
        while (true) {
            val line = readLine() ?: break
            if (line.isBlank()) continue
            a.requireViewById<EditText>(R.id.input).setText(line)
            a.requireViewById<Button>(R.id.send).performClick()
            val until = System.currentTimeMillis() + 120_000
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper()
                val all = ChatHistory.snapshot()
                all.drop(seen).forEach { println("${it.role.name.lowercase()}: ${it.text}") }
                seen = all.size
                if (all.lastOrNull()?.role == ChatHistory.Role.ASSISTANT) break
                Thread.sleep(100)
            }
        }
    }
}
