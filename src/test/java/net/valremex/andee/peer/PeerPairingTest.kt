/*
 * Two peers in one JVM on localhost: pairing with a code over PeerServer/PeerClient, an encrypted
 * connection, and a peer task asked on one side, worked on the other and answered back.
 */
package net.valremex.andee.peer

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.valremex.andee.config.NotebookStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs two peers in one JVM: each Side holds an identity, in-memory pins, a map of open channels
 * and a PeerTasks whose Net reads that map. The host serves a PeerServer on a free local port. The
 * guest pairs with a code, and later connects on demand through its dial function when PeerTasks
 * asks for a channel. Each Side's PeerEvents add and remove channels in the map and pass messages
 * to its PeerTasks. The last test checks PeerStore alone over a NotebookStore kept in memory.
 */
@RunWith(RobolectricTestRunner::class)
class PeerPairingTest {

    /** One device: identity, pins, open links and its PeerTasks. */
    private class Side(name: String) {
        val me = PeerProtocol.newIdentity(name.lowercase(), name)
        val pins = MemoryPins()
        /**
         * Channels are keyed by peer id: onConnected fills this map, onDisconnected empties it,
         * and Net.channel reads it.
         */
        val links = ConcurrentHashMap<String, PeerChannel>()
        /**
         * Until a test replaces it, dial returns null, so Net.connect reports false.
         */
        var dial: (String) -> PeerChannel? = { null }
        val tasks = PeerTasks(object : PeerTasks.Net {
            override fun channel(id: String) = links[id]
            override fun connect(id: String) = dial(id) != null
            override fun enabled() = true
            override val can = "test"
            override val platform = "phone"
            override fun paired() = pins.all()
            override fun reachable(id: String) = true
            // Every peer counts as pinned, reachable and OWN here, so trust never blocks a task.
            override fun trust(id: String) = PeerStore.Trust.OWN
        })
        val events = object : PeerEvents {
            // The channel is stored before PeerTasks hears of it, so channel(id) already returns
            // it when PeerTasks.onConnected runs.
            override fun onConnected(channel: PeerChannel) { links[channel.peer.id] = channel; tasks.onConnected(channel) }
            override fun onDisconnected(channel: PeerChannel) { links.remove(channel.peer.id) }
            override fun onMessage(channel: PeerChannel, msg: JSONObject) { tasks.onMessage(channel, msg) }
        }
    }

    private val host = Side("Host")
    private val guest = Side("Guest")
    /**
     * Opening and closing a ServerSocket on port 0 picks a free port number for the server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Connections are tried every 20 ms for up to 5 seconds until the server accepts one, and
     * check throws if it never does.
     */
    private val server = PeerServer(port, host.me, host.pins, host.events).also { s ->
        s.isReuseAddr = true
        s.start()
        val until = System.currentTimeMillis() + 5_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < until) { "peer server did not start" }
            Thread.sleep(20)
        }
    }

    @After fun stop() = server.stop(200)

    @Test
    fun pairedPeersRunATaskAndTheAnswerComesBack() {
        server.openPairing(PairingCode("424242"))
        // The guest passes the same code and the host's fingerprint and gets back the host's peer
        // record.
        val paired = PeerClient.pair("127.0.0.1", port, guest.me, "424242", guest.pins,
            expectFingerprint = host.me.fingerprint)
        assertEquals(host.me.id, paired.id)
        // The host pins the guest just after it sent its proof.
        val until = System.currentTimeMillis() + 5_000
        // The host pins the guest on its own thread, so the test polls for up to 5 seconds.
        while (host.pins.byId(guest.me.id) == null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(guest.me.id, host.pins.byId(guest.me.id)?.id)

        // The host's worker runs the request through its own dispatch seam.
        host.tasks.brain = object : PeerTasks.Brain {
            override fun answered(from: PeerProtocol.Peer, trust: PeerStore.Trust, task: String, report: String, done: Boolean) {}
            override fun run(from: PeerProtocol.Peer, trust: PeerStore.Trust, text: String,
                             reply: (String?) -> Unit, decline: (String) -> Unit): Boolean {
                // run returns true at once while the reply comes later from another thread. For
                // "count these words" that reply is "words: 3, reversed: sdrow eseht tnuoc".
                Thread { reply("words: ${text.split(' ').size}, reversed: ${text.reversed()}") }.start()
                return true
            }
        }
        val got = CountDownLatch(1)
        var answer = ""
        guest.tasks.brain = object : PeerTasks.Brain {
            override fun answered(from: PeerProtocol.Peer, trust: PeerStore.Trust, task: String, report: String, done: Boolean) {
                // The answer is joined as done|from.id|task|report, and the latch releases the
                // waiting test.
                answer = "$done|${from.id}|$task|$report"; got.countDown()
            }
            override fun run(from: PeerProtocol.Peer, trust: PeerStore.Trust, text: String,
                             reply: (String?) -> Unit, decline: (String) -> Unit) = false
        }
        // The guest now connects to the host only when its PeerTasks needs a channel.
        guest.dial = { PeerClient.connect("127.0.0.1", port, guest.me, guest.pins, guest.events) }

        // peer.ask names no target, and the host, shown by its name "Host", is the one asked.
        val asked = guest.tasks.dispatch("peer.ask", JSONObject().put("task", "count these words")) as JSONObject
        assertEquals("Host", asked.getString("asked"))
        assertTrue("no answer came back", got.await(10, TimeUnit.SECONDS))
        // The host's id is "host", from the lowercased name given to newIdentity.
        assertEquals("true|host|count these words|words: 3, reversed: sdrow eseht tnuoc", answer)
    }

    @Test
    fun aWrongCodeIsRefusedAndPinsNothing() {
        server.openPairing(PairingCode("424242"))
        try {
            // A code that does not match the opened one throws PeerClient.Failed, and neither side
            // pins the other.
            PeerClient.pair("127.0.0.1", port, guest.me, "111111", guest.pins)
            fail("a wrong code paired")
        } catch (_: PeerClient.Failed) {
        }
        assertNull(host.pins.byId(guest.me.id))
        assertNull(guest.pins.byId(host.me.id))
        // An unpaired device cannot open an encrypted channel either.
        try {
            // Without pins, connect also throws PeerClient.Failed, here within a 3-second timeout.
            PeerClient.connect("127.0.0.1", port, guest.me, guest.pins, guest.events, timeoutMs = 3_000)
            fail("an unpaired device connected")
        } catch (_: PeerClient.Failed) {
        }
    }

    @Test
    fun theStoreTakesAMissingTrustAsFriendAndNeverSavesOverADocumentItCannotRead() {
        // The saved peer has no trust field, which the store reads as FRIEND.
        var doc: String? = JSONObject().put("peers", JSONArray().put(
            JSONObject().put("id", "old").put("name", "Old").put("key", "AA=="))).toString()
        val notebook = object : NotebookStore {
            override fun read() = doc
            override fun write(plain: String): Boolean { doc = plain; return true }
            override fun wipe() { doc = null }
        }
        val store = PeerStore(notebook) { "Phone" }
        assertEquals(PeerStore.Trust.FRIEND, store.trust("old"))
        store.identity()
        // A torn write leaves the document unparsable: nothing may be saved over it.
        val torn = doc!!.dropLast(1)
        doc = torn
        // Both the add and a new store's identity() fail, and the document still equals the torn
        // text.
        assertTrue(runCatching { store.add(PeerProtocol.Peer(guest.me.id, "Guest", guest.me.publicBytes)) }.isFailure)
        assertTrue(runCatching { PeerStore(notebook) { "Phone" }.identity() }.isFailure)
        assertEquals(torn, doc)
    }
}
