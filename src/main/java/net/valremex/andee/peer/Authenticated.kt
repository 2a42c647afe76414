/*
 * Wraps a byte sender and two callbacks around a session from the handshake, so that outgoing JSON
 * goes out encrypted and framed. Only send uses the session. The peer comes from the session,
 * while isOpen and close defer to the supplied functions.
 */
package net.valremex.andee.peer

import net.valremex.andee.peer.PeerProtocol.Peer
import net.valremex.andee.peer.PeerProtocol.Session
import org.json.JSONObject

/**
 * A connection that has been through the handshake and holds a session key.
 *
 * @param remoteHost the address of the other end, or null when there isn't one.
 */
class Authenticated(
    private val send: (ByteArray) -> Unit,
    private val closeIt: () -> Unit,
    private val isOpenNow: () -> Boolean,
    val session: Session,
    override val remoteHost: String? = null,
) : PeerChannel {

    override val peer: Peer
        get() = session.peer

    override val isOpen: Boolean
        get() = isOpenNow()

    /** False if the channel is closed or the message could not be sent. */
    override fun send(msg: JSONObject): Boolean = try {
        if (!isOpenNow()) {
            false
        } else {
            val plain = msg.toString().toByteArray(Charsets.UTF_8)
            // The UTF-8 JSON text is encrypted with the session before framing, so the other end
            // needs the same session to read it.
            send(PeerWire.frame(PeerWire.DATA, session.encrypt(plain)))
            true
        }
    } catch (_: Throwable) {
        // Any failure in encryption, framing or the send callback becomes false rather than being
        // thrown.
        false
    }

    override fun close() = closeIt()
}
