/*
 * Runs a WebSocket listener whose binary frames start with a type byte: 1 and 2 carry pairing, 17
 * and 18 the connection handshake, and 32 encrypted JSON. A ConnState per socket, kept from onOpen
 * until onClose, records which exchange the socket has begun and, after a verified proof, its
 * Authenticated handle. Pairing frames are accepted only while openPairing has installed a live
 * code, and a finished pairing always ends with the socket closed. Any failure is reported through
 * events.onRejected and closes the socket.
 */
package net.valremex.andee.peer

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/**
 * The listener: holds at most ONE open pairing window, the handshake,
 * and authenticated frame dispatch.
 */
class PeerServer(
    port: Int,
    private val me: PeerProtocol.Identity,
    private val pins: PeerPins,
    private val events: PeerEvents,
    /** Called once per successful pairing. */
    private val onPaired: (PeerProtocol.Peer) -> Unit = {},
) : WebSocketServer(InetSocketAddress(port)) {
    // This is set by callers of openPairing/closePairing and read while frames are handled, and
    // @Volatile makes each change visible to the next frame. Null means there is no pairing
    // window.
    @Volatile private var code: PairingCode? = null
    private val states = ConcurrentHashMap<WebSocket, ConnState>()

    fun openPairing(c: PairingCode) { code = c }
    fun closePairing() { code = null }
    // This is false both when no code is installed and when the installed code's alive() is false.
    val pairingOpen: Boolean get() = code?.alive() == true

    override fun onStart() {
        // Peers that stop answering pings are dropped after this timeout,
        // and the disconnect is reported.
        connectionLostTimeout = 20
    }

    override fun onOpen(ws: WebSocket, hs: ClientHandshake) {
        // The state must exist before any frame arrives, because onMessage ignores a socket that
        // has none.
        states[ws] = ConnState()
        // Someone who connects but never completes the handshake would hold
        // a slot until the socket timeout — they get cut at 8 s instead.
        Thread {
            Thread.sleep(PeerWire.HANDSHAKE_MS)
            states[ws]?.let {
                // A pairing socket never sets authed, so a pairing still open after 8 s is also
                // cut as a timed-out handshake. A socket that has already closed has no state
                // left, so nothing happens for it.
                if (it.authed == null && ws.isOpen) {
                    events.onRejected(remote(ws), "handshake timed out")
                    ws.close()
                }
            }
        }.apply { isDaemon = true; name = "peer-handshake-timeout" }.start()
    }

    // Only binary frames are protocol; anything textual is a prober.
    override fun onMessage(ws: WebSocket, message: String) { ws.close() }

    override fun onMessage(ws: WebSocket, bytes: ByteBuffer) {
        val st = states[ws] ?: return
        val raw = ByteArray(bytes.remaining()).also { bytes.get(it) }
        if (raw.isEmpty() || raw.size > PeerWire.MAX_FRAME) { ws.close(); return }
        // Byte 0 is the type and the rest is the body, so a 33-byte frame gives a 32-byte body.
        // Frames of 0 bytes or over 4,194,304 bytes were already refused.
        val body = raw.copyOfRange(1, raw.size)
        try {
            when (raw[0]) {
                // Connection hello
                PeerWire.CONN_HELLO -> {
                    // A socket may not switch protocols, nor restart one.
                    if (st.conn != null || st.pairing != null) { ws.close(); return }
                    val f = PeerWire.unpack(body, 3)
                    val c = PeerProtocol.Connection(me, false) { pins.byKey(it) }
                    c.receiveHello(PeerProtocol.ConnHello(f[0], f[1], f[2]))
                    // conn is stored only after receiveHello returns, so a hello that throws
                    // leaves conn null and the socket is closed by a catch.
                    st.conn = c
                    val h = c.hello()
                    // The server answers with its own hello as type 17 and then its proof as type
                    // 18. The peer's type-18 proof is handled next.
                    ws.send(PeerWire.frame(
                        PeerWire.CONN_HELLO,
                        PeerWire.pack(h.identity, h.ephemeral, h.nonce),
                    ))
                    ws.send(PeerWire.frame(PeerWire.CONN_PROOF, c.proof()))
                }
                // Connection proof
                PeerWire.CONN_PROOF -> {
                    val c = st.conn ?: run { ws.close(); return }
                    // If finish throws, authed stays null and the socket is closed. Only after
                    // finish returns does events.onConnected see the socket.
                    val session = c.finish(body)
                    val a = Authenticated(
                        { ws.send(it) },
                        { ws.close() },
                        { ws.isOpen },
                        session,
                        // Captured while the socket is alive — when it
                        // closes, the address is gone with it.
                        ws.remoteSocketAddress?.address?.hostAddress,
                    )
                    st.authed = a
                    events.onConnected(a)
                }
                // Pairing hello
                PeerWire.PAIR_HELLO -> {
                    val c = code
                    // A second pairing hello on the same socket, or one on a socket that began a
                    // connection, closes it.
                    if (c == null || !c.alive() || st.pairing != null || st.conn != null) {
                        ws.close(); return
                    }
                    // The first two fields are decoded as UTF-8 id and name, and the last two are
                    // passed on as raw bytes.
                    val f = PeerWire.unpack(body, 4)
                    val s = PeerProtocol.PairingSession(me, c.code)
                    s.receiveHello(PeerProtocol.Hello(
                        String(f[0], Charsets.UTF_8), String(f[1], Charsets.UTF_8),
                        f[2], f[3],
                    ))
                    st.pairing = s
                    val h = s.hello()
                    ws.send(PeerWire.frame(
                        PeerWire.PAIR_HELLO,
                        PeerWire.pack(h.id.toByteArray(), h.name.toByteArray(), h.identity, h.ephemeral),
                    ))
                }
                // Pairing proof
                PeerWire.PAIR_PROOF -> {
                    val s = st.pairing ?: run { ws.close(); return }
                    val c = code
                    // Spend the single attempt even on a bad code —
                    // that is what makes the six digits enough.
                    if (c == null || !c.spend()) { ws.close(); return }
                    // spend happens before finish, so a failed proof still costs the attempt. On
                    // success the server sends its own proof, pins the peer and clears the window
                    // so the code cannot be reused, then calls onPaired. Pairing never turns into
                    // a data connection.
                    val peer = s.finish(false, body)
                    ws.send(PeerWire.frame(PeerWire.PAIR_PROOF, s.prove(false)))
                    pins.add(peer)
                    closePairing()
                    onPaired(peer)
                    ws.close()
                }
                // Encrypted data
                PeerWire.DATA -> data(ws, st, body)
                else -> ws.close()
            }
        } catch (e: PeerProtocol.Rejected) {
            // The more specific catches must come before the general Exception catch, or they
            // would never run.
            events.onRejected(remote(ws), e.message ?: "rejected")
            ws.close()
        } catch (e: PeerProtocol.PairingFailed) {
            events.onRejected(remote(ws), "pairing: ${e.message}")
            ws.close()
        } catch (e: Exception) {
            events.onRejected(remote(ws), "bad frame: ${e.message}")
            ws.close()
        }
    }

    override fun onClose(ws: WebSocket, code: Int, reason: String, remote: Boolean) {
        // remove returns null if the state is already gone. Only authenticated sockets report a
        // disconnect, so closing a pairing or an unfinished handshake is silent.
        val st = states.remove(ws) ?: return
        st.authed?.let(events::onDisconnected)
    }

    override fun onError(ws: WebSocket?, ex: Exception) {
        // Errors with a null socket are not reported.
        ws?.let { events.onRejected(remote(it), "error: ${ex.message}") }
    }

    // This is "" when the address is no longer known.
    private fun remote(ws: WebSocket) = ws.remoteSocketAddress?.toString() ?: ""

    private fun data(ws: WebSocket, st: ConnState, body: ByteArray) {
        val a = st.authed ?: run { ws.close(); return }
        // A frame that does not authenticate under this connection's
        // keys ends the connection — never skipped, never logged.
        val plain = a.session.decrypt(body) ?: run { ws.close(); return }
        // The plaintext must parse as a JSON object. Anything else closes the connection instead
        // of being passed to events.
        val msg = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull()
            ?: run { ws.close(); return }
        events.onMessage(a, msg)
    }

    // conn and pairing never both get set, because each hello handler refuses a socket that
    // already has either one.
    private class ConnState {
        val opened = System.currentTimeMillis()
        var authed: Authenticated? = null
        var pairing: PeerProtocol.PairingSession? = null
        var conn: PeerProtocol.Connection? = null
        var theirHelloSeen = false
    }
}
