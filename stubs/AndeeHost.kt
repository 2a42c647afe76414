/*
 * Stands in for the Android device: runs the app's launcher activity under Robolectric on this
 * machine. main() starts the local stand-ins in stubs/ (LlmStub, TtsStub, MarketStub) on
 * 127.0.0.1, points the app's brain, voice and market settings at them, opens MainActivity, then types each
 * line read from stdin into the text field, sends it and prints the timeline lines it added.
 * Two lines stand in for the pairing screen's gestures: "/invite" hosts a pairing and prints its
 * invite, "/pair <invite>" pairs with another running instance from that invite. "/notify <package> |
 * <title> | <text>" stands in for that app posting a chat message from <title>: the system hands the
 * notification to the app's notification listener.
 */
package net.valremex.andee.stubs

import android.app.Notification
import android.app.Person
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.Button
import android.widget.EditText
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import net.valremex.andee.MainActivity
import net.valremex.andee.R
import net.valremex.andee.device.NotifyListener
import net.valremex.andee.peer.PeerStore
import net.valremex.andee.ui.ChatHistory
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLooper

/** Starts the stand-ins on free ports; the session (in Robolectric's own class loader) reads their addresses. */
fun main() {
    val llm = LlmStub().start()
    val tts = TtsStub.start(0)
    val market = MarketStub().start()
    System.setProperty("andee.llm", llm.baseUrl)
    System.setProperty("andee.tts", "http://127.0.0.1:${tts.address.port}/v1")
    System.setProperty("andee.market", market.host)
    System.err.println("LLM ${llm.baseUrl}, TTS ${System.getProperty("andee.tts")}, market ${market.host}")
    val r = JUnitCore.runClasses(AndeeSession::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    System.exit(if (r.wasSuccessful()) 0 else 1)
}

/** What the system does when app [pkg] posts a chat message from [title]: hands it to the app's listener. */
fun postMessage(listener: NotifyListener, pkg: String, title: String, text: String) {
    val from = Person.Builder().setName(title).build()
    val n = Notification.Builder(listener, "chat").setContentTitle(title).setContentText(text)
        .setStyle(Notification.MessagingStyle(Person.Builder().setName("me").build())
            .addMessage(text, System.currentTimeMillis(), from)).build()
    listener.onNotificationPosted(StatusBarNotification(pkg, pkg, text.hashCode(), null, 0, 0, n,
        Process.myUserHandle(), null, System.currentTimeMillis()))
}

/** The session on the stand-in device, run by main() through JUnit. */
@RunWith(RobolectricTestRunner::class)
class AndeeSession {
    @Test
    fun session() {
        RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0).edit()
            .putString("brain_mode", "local").putString("brain_base_url", System.getProperty("andee.llm"))
            .putString("brain_api_key", "local").putString("google_base_url", System.getProperty("andee.tts"))
            .putString("codeflying_host", System.getProperty("andee.market")).commit()
        // The device's Wi-Fi address is this machine's first non-loopback IPv4 address, which invites carry.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.let { ip ->
                Shadow.extract<ShadowConnectivityManager>(cm)
                    .setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(ip, 24)) })
            }
        // The pet re-posts a frame callback every frame, so frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = Robolectric.setupService(NotifyListener::class.java)
        var seen = ChatHistory.snapshot().size
        while (true) {
            val line = readLine() ?: break
            if (line.trim() == "/invite") {
                println("invite: ${a.peers.invite(PeerStore.Trust.OWN) ?: a.peers.lastError}"); continue
            }
            if (line.startsWith("/pair ")) {
                println(runCatching { "paired with ${a.peers.pairFromQr(line.substringAfter(' ')).name}" }
                    .getOrElse { "pairing refused: ${it.message}" }); continue
            }
            val posted = line.startsWith("/notify ")
            if (posted) {
                val (pkg, title, text) = line.substringAfter(' ').split('|').map { it.trim() }
                postMessage(listener, pkg, title, text)
            }
            // A blank line, or a posted notification, only waits a while, printing what comes in
            // (e.g. a peer's answer).
            val waits = line.isBlank() || posted
            if (!waits) {
                a.requireViewById<EditText>(R.id.input).setText(line)
                a.requireViewById<Button>(R.id.send).performClick()
            }
            val until = System.currentTimeMillis() + if (waits) 10_000 else 120_000
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
                val all = ChatHistory.snapshot()
                all.drop(seen).forEach { println("${it.role.name.lowercase()}: ${it.text}") }
                seen = all.size
                if (!waits && all.lastOrNull()?.role == ChatHistory.Role.ASSISTANT) break
                Thread.sleep(100)
            }
        }
    }
}
