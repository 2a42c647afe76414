/*
 * Looks up stored PeerProtocol.Peer entries by id or raw public key, and lets callers add, remove
 * or list them.
 */
package net.valremex.andee.peer

import org.json.JSONException

/** Store of pinned peers. */
interface PeerPins {
    fun byId(id: String): PeerProtocol.Peer?
    fun byKey(publicKey: ByteArray): PeerProtocol.Peer?
    @Throws(JSONException::class)
    fun add(peer: PeerProtocol.Peer)
    fun remove(id: String): Boolean
    fun all(): List<PeerProtocol.Peer>
}
