/*
 * Declares what callers use on a peer connection: who is on the other end, whether the link is
 * open, sending a JSON message and closing it.
 */
package net.valremex.andee.peer

import net.valremex.andee.peer.PeerProtocol.Peer
import org.json.JSONObject

/**
 * Whatever it is that ours is talking to. Code is written against this rather
 * than against [Authenticated], so it can be exercised without a network.
 */
interface PeerChannel {
    /** Who is on the other end — their own name for themselves, and key. */
    val peer: Peer

    /** The address of the other end, or null when there isn't one. */
    val remoteHost: String? get() = null

    /**
     * Authenticated answers this by calling its supplied callback each time the property is read.
     */
    val isOpen: Boolean

    /** Returns false if nothing was sent. */
    fun send(msg: JSONObject): Boolean

    fun close()
}
