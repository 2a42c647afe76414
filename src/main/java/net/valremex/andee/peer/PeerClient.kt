/*
 * Connects to another device over a WebSocket in two ways: pairing with a typed code, or
 * reconnecting to a peer already held in pins. In each, the library's socket thread runs the
 * handshake callbacks while the caller blocks on a CountDownLatch. The callbacks write a result or
 * failure text into captured locals, then count down. Every frame is one kind byte followed by a
 * PeerWire payload. Pairing closes the socket once the peer is stored, while connect keeps it open
 * and hands an Authenticated channel to events.
 */
package net.valremex.andee.peer

import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.valremex.andee.peer.PeerProtocol.ConnHello
import net.valremex.andee.peer.PeerProtocol.Connection
import net.valremex.andee.peer.PeerProtocol.Hello
import net.valremex.andee.peer.PeerProtocol.Identity
import net.valremex.andee.peer.PeerProtocol.PairingFailed
import net.valremex.andee.peer.PeerProtocol.PairingSession
import net.valremex.andee.peer.PeerProtocol.Peer
import net.valremex.andee.peer.PeerProtocol.Rejected
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

object PeerClient {

    /** Redeem a typed pairing code against a known address. Blocks on network;
     *  call off the main thread. [expectFingerprint] ties the code to the key in
     *  the QR you scanned. */
    @Throws(Failed::class)
    fun pair(
        host: String, port: Int, me: Identity, typedCode: String,
        pins: PeerPins, timeoutMs: Long = 10_000, expectFingerprint: String? = null,
    ): Peer {
        val s = PairingSession(me, typedCode)
        val done = CountDownLatch(1)
        // These locals are written on the socket thread and read by the caller only after the
        // latch is released or the wait times out.
        var result: Peer? = null
        var failure: String? = null
        var opened = false

        val ws = object : WebSocketClient(URI("ws://$host:$port")) {
            override fun onOpen(h: ServerHandshake) {
                opened = true
                val hello = s.hello()
                send(PeerWire.frame(PeerWire.PAIR_HELLO,
                    PeerWire.pack(hello.id.toByteArray(), hello.name.toByteArray(),
                        hello.identity, hello.ephemeral)))
            }
            override fun onMessage(message: String) { failure = "unexpected text"; close() }
            override fun onMessage(bytes: ByteBuffer) {
                try {
                    // An empty frame makes copyOfRange(1, 0) throw, and the generic catch reports
                    // it as a bad frame.
                    val a = ByteArray(bytes.remaining()).also(bytes::get)
                    val payload = a.copyOfRange(1, a.size)
                    // First byte is the frame kind: 1 = hello, 2 = proof.
                    when (a[0]) {
                        PeerWire.PAIR_HELLO -> {
                            // The four fields arrive in the same order onOpen packs them: id,
                            // name, identity key, ephemeral key.
                            val (id, name, idkey, eph) = PeerWire.unpack(payload, 4)
                            s.receiveHello(Hello(id.decodeToString(), name.decodeToString(), idkey, eph))
                            send(PeerWire.frame(PeerWire.PAIR_PROOF, s.prove(true)))
                        }
                        PeerWire.PAIR_PROOF -> {
                            val peer = s.finish(true, payload)
                            // A mismatch returns before pins.add, so a peer whose fingerprint
                            // differs from the QR code is never stored.
                            if (expectFingerprint != null && peer.fingerprint != expectFingerprint) {
                                failure = "the device that answered is not the one in the QR code"
                                close(); return
                            }
                            // close() leads to onClose, which releases the waiting caller; result
                            // is set before that, so the caller sees the peer.
                            result = peer; pins.add(peer); close()
                        }
                        else -> { failure = "unexpected frame"; close() }
                    }
                } catch (e: PairingFailed) { failure = e.message; close() }
                catch (e: Exception) { failure = "bad frame: ${e.message}"; close() }
            }
            // Every path that ends the handshake closes the socket, so this countdown is what
            // wakes pair(); extra countdowns on a latch of one do nothing.
            override fun onClose(code: Int, reason: String, r: Boolean) = done.countDown()
            // Keeps the first recorded failure, so a specific handshake reason is not overwritten
            // by the socket error that follows it.
            override fun onError(ex: Exception) { failure = failure ?: ex.message; done.countDown() }
        }
        // Zero turns off the library's lost-connection pings for this short-lived socket.
        ws.connectionLostTimeout = 0
        // The connect wait and the handshake wait each take timeoutMs, so with the default 10000
        // the call can block up to about 20 seconds.
        // The whole exchange can end and close the socket before connectBlocking wakes, so only a
        // socket that never opened is unreachable.
        if (!ws.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS) && !opened) throw Failed("could not reach $host:$port")
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) { ws.close(); throw Failed("pairing timed out") }
        // A null result with no recorded failure means the other side closed before sending its
        // proof.
        return result ?: throw Failed(failure ?: "the other device refused the code (wrong, expired, or used up)")
    }

    /** Connect to [host]:[port], only to a peer we already hold. */
    @Throws(Failed::class)
    fun connect(host: String, port: Int, me: Identity, pins: PeerPins,
                events: PeerEvents, timeoutMs: Long = 10_000): PeerChannel {
        // The lookup checks the remote identity key against pins, so a key that is not pinned
        // cannot complete the handshake.
        val c = Connection(me, initiator = true, lookup = { key -> pins.byKey(key) })
        val ready = CountDownLatch(1)
        var channel: Authenticated? = null
        var failure: String? = null
        // Sends the proof at most once, even if a second hello frame arrives.
        var sentProof = false

        val ws = object : WebSocketClient(URI("ws://$host:$port")) {
            override fun onOpen(h: ServerHandshake) {
                val hello = c.hello()
                send(PeerWire.frame(PeerWire.CONN_HELLO,
                    PeerWire.pack(hello.identity, hello.ephemeral, hello.nonce)))
            }
            override fun onMessage(message: String) { failure = "unexpected text"; close() }
            override fun onMessage(bytes: ByteBuffer) {
                try {
                    val a = ByteArray(bytes.remaining()).also(bytes::get)
                    val payload = a.copyOfRange(1, a.size)
                    // First byte is the frame kind: 17 = hello, 18 = proof, 32 = sealed message.
                    when (a[0]) {
                        PeerWire.CONN_HELLO -> {
                            val (idkey, eph, nonce) = PeerWire.unpack(payload, 3)
                            c.receiveHello(ConnHello(idkey, eph, nonce))
                            if (!sentProof) { sentProof = true; send(PeerWire.frame(PeerWire.CONN_PROOF, c.proof())) }
                        }
                        PeerWire.CONN_PROOF -> {
                            val session = c.finish(payload)
                            // The channel's send, close and isOpen all act on this socket; remoteHost
                            // records the host string the caller passed.
                            val ch = Authenticated(send = { send(it) }, closeIt = { close() },
                                isOpenNow = { isOpen }, session = session, remoteHost = host)
                            channel = ch
                            // ready is also released by onClose and onError, so connect returns on
                            // success or failure, whichever comes first.
                            events.onConnected(ch); ready.countDown()
                        }
                        PeerWire.DATA -> {
                            // A sealed message before the handshake finishes, or one that fails to
                            // decrypt, closes the connection instead of reaching events.
                            val ch = channel ?: run { close(); return }
                            val plain = ch.session.decrypt(payload) ?: run { close(); return }
                            events.onMessage(ch, JSONObject(plain.decodeToString()))
                        }
                        else -> { failure = "unexpected frame"; close() }
                    }
                } catch (e: Rejected) { failure = e.message; close() }
                catch (e: Exception) { failure = "bad frame: ${e.message}"; close() }
            }
            // onDisconnected fires only for a channel that completed the handshake.
            override fun onClose(code: Int, reason: String, r: Boolean) {
                channel?.let(events::onDisconnected); ready.countDown()
            }
            override fun onError(ex: Exception) { failure = failure ?: ex.message; ready.countDown() }
        }
        // This connection stays open, so the library's lost-connection check runs every 20
        // seconds.
        ws.connectionLostTimeout = 20
        if (!ws.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) throw Failed("could not reach $host:$port")
        if (!ready.await(timeoutMs, TimeUnit.MILLISECONDS)) { ws.close(); throw Failed("handshake timed out") }
        // On timeout the socket is closed before throwing; otherwise a missing channel becomes a
        // Failed carrying the recorded reason.
        return channel ?: throw Failed(failure ?: "the other device did not accept the connection")
    }

    /**
     * Its message is the text pair and connect build for the caller, such as an unreachable host
     * or a timeout.
     */
    class Failed(why: String) : Exception(why)
}
