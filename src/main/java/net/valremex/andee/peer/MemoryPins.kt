/*
 * Keeps pinned peers in a concurrent map keyed by peer id, so add replaces any earlier entry with
 * the same id.
 */
package net.valremex.andee.peer

import net.valremex.andee.peer.PeerProtocol.Peer
import java.util.concurrent.ConcurrentHashMap

/**
 * A pin store held in memory. It remembers exactly as long as the process does.
 */
open class MemoryPins : PeerPins {
    private val map = ConcurrentHashMap<String, Peer>()

    /**
     * A linear scan that compares key bytes by content; if two ids share a key, whichever the map
     * yields first wins.
     */
    override fun byKey(publicKey: ByteArray): Peer? = map.values.firstOrNull { it.publicKey.contentEquals(publicKey) }

    override fun byId(id: String): Peer? = map[id]

    /**
     * Returns a new list sorted by name.
     */
    override fun all(): List<Peer> = map.values.sortedBy { it.name }

    override fun add(peer: Peer) {
        map[peer.id] = peer
    }

    override fun remove(id: String): Boolean = map.remove(id) != null
}
