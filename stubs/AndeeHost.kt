/*
 * Stands in for the Android device: runs the app's launcher activity under Robolectric on this
 * machine. main() starts the local stand-ins in stubs/ (LlmStub, TtsStub, MarketStub) on
 * 127.0.0.1, points the app's brain, voice and market settings at them, opens MainActivity, then types each
 * line read from stdin into the text field, sends it and prints the timeline lines it added.
 * Two lines stand in for the pairing screen's gestures: "/invite" hosts a pairing and prints its
 * invite, "/pair <invite>" pairs with another running instance from that invite. Before the activity
 * opens, installApps puts a few apps (Mail, Maps, Camera) on the device's package manager, each with
 * a launcher activity and a use in its usage events, so the app's gear scan finds them.
 * The device's clock is Robolectric's (the app's classes are instrumented so that their
 * System.currentTimeMillis reads it): set to this machine's time at start, it keeps pace while
 * lines are awaited, and "/later <minutes>" moves it on, running whatever falls due meanwhile.
 * A bubble that comes on screen is printed with its words and buttons; "/tap <words>" is the
 * user's finger on the button or text that reads so.
 * "/notify <package> | <title> | <text>" stands in for that app posting a chat message from <title>:
 * the system hands the notification to the app's notification listener.
 */
package net.valremex.andee.stubs

import android.app.Application
import android.app.Notification
import android.app.Person
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.EditText
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Instant
import java.util.concurrent.TimeUnit
import net.valremex.andee.MainActivity
import net.valremex.andee.R
import net.valremex.andee.device.NotifyListener
import net.valremex.andee.peer.PeerStore
import net.valremex.andee.ui.CardUi
import net.valremex.andee.ui.ChatHistory
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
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

/** Installs a few apps (Mail, Maps, Camera) on the device, each with a launcher activity and used once, an hour apart. */
fun installApps(app: Application) = listOf("Mail", "Maps", "Camera").forEachIndexed { i, label ->
    val id = "org.example.${label.lowercase()}"
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = id; versionName = "1.$i"
        applicationInfo = ApplicationInfo().apply { packageName = id; nonLocalizedLabel = label } })
    pm.addIntentFilterForActivity(ComponentName(id, "$id.Main").also { pm.addActivityIfNotPresent(it) },
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(id, System.currentTimeMillis() - (i + 1) * 3_600_000L, UsageEvents.Event.ACTIVITY_RESUMED)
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

/** The text views under [v], in drawing order. */
fun textsIn(v: View): List<TextView> =
    if (v is TextView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textsIn(g.getChildAt(it)) } }.orEmpty()

/** The session on the stand-in device, run by main() through JUnit. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["net.valremex.andee"])
class AndeeSession {
    /** This machine's time, which the device's clock is set to at start. */
    private fun machineTime() = Instant.now().toEpochMilli()
    /** The device's clock: Robolectric's paused clock keeps wall time and uptime as one. */
    private fun deviceTime() = SystemClock.uptimeMillis()

    @Test
    fun session() {
        SystemClock.setCurrentTimeMillis(machineTime())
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
        installApps(RuntimeEnvironment.getApplication())
        // The pet re-posts a frame callback every frame, so frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = Robolectric.setupService(NotifyListener::class.java)
        val root = a.requireViewById<FrameLayout>(R.id.root)
        var bubble = false
        var seen = ChatHistory.snapshot().size
        while (true) {
            val line = readLine() ?: break
            // The device's clock catches up with this machine's, and never goes back.
            ShadowLooper.idleMainLooper(maxOf(0, machineTime() - deviceTime()), TimeUnit.MILLISECONDS)
            if (line.trim() == "/invite") {
                println("invite: ${a.peers.invite(PeerStore.Trust.OWN) ?: a.peers.lastError}"); continue
            }
            val later = line.startsWith("/later ")
            if (later) {
                ShadowLooper.idleMainLooper(line.substringAfter(' ').trim().toLong(), TimeUnit.MINUTES)
                println("device time: ${Instant.ofEpochMilli(deviceTime())}")
            }
            if (line.startsWith("/pair ")) {
                println(runCatching { "paired with ${a.peers.pairFromQr(line.substringAfter(' ')).name}" }
                    .getOrElse { "pairing refused: ${it.message}" }); continue
            }
            val tapped = line.startsWith("/tap ")
            if (tapped) textsIn(root).lastOrNull { it.text.toString() == line.substringAfter(' ').trim() }?.performClick()
                ?: println("nothing on screen reads \"${line.substringAfter(' ').trim()}\"")
            val posted = line.startsWith("/notify ")
            if (posted) {
                val (pkg, title, text) = line.substringAfter(' ').split('|').map { it.trim() }
                postMessage(listener, pkg, title, text)
            }
            // A blank line, a posted notification, or the clock moved on only waits a while, printing
            // what comes in (e.g. a peer's answer).
            val typed = line.isNotBlank() && !later && !posted && !tapped
            if (typed) {
                a.requireViewById<EditText>(R.id.input).setText(line)
                a.requireViewById<Button>(R.id.send).performClick()
            }
            val until = machineTime() + if (typed) 120_000 else 10_000
            while (machineTime() < until) {
                ShadowLooper.idleMainLooper(maxOf(20, machineTime() - deviceTime()), TimeUnit.MILLISECONDS)
                val all = ChatHistory.snapshot()
                all.drop(seen).forEach { println("${it.role.name.lowercase()}: ${it.text}") }
                seen = all.size
                if (CardUi.isBubbleUp() != bubble) {
                    bubble = !bubble
                    if (bubble) println("bubble on screen: " + textsIn(root.getChildAt(root.childCount - 1)).joinToString(" | ") { it.text })
                }
                if (typed && all.lastOrNull()?.role == ChatHistory.Role.ASSISTANT) break
                Thread.sleep(100)
            }
        }
    }
}
