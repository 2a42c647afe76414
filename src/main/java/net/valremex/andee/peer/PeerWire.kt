/*
 * Builds and parses the byte messages exchanged between two devices. frame puts a one-byte message
 * kind ahead of a body, pack joins fields that are each preceded by a 4-byte length, and unpack
 * reverses pack for a given number of fields while checking each length. The kind constants name
 * pairing, handshake and data messages, and the handshake timeout and the field-size cap sit
 * beside them.
 */
package net.valremex.andee.peer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The bytes that actually move between two phones, and nothing else.
 *
 * **Framing.** Every message is `kind` (1 byte) then a body. A body's fields
 * each carry a 4-byte length, so a reader can refuse an absurd length before
 * buffering it; no field longer than [MAX_FRAME] is read.
 */
object PeerWire {

    /** Time allowed for a handshake, in milliseconds. */
    const val HANDSHAKE_MS = 8_000L

    // ── message kinds ──────────────────────────────────────────────────────

    /** A pairing request. */
    const val PAIR_HELLO: Byte = 1

    /** The pairing proof. */
    const val PAIR_PROOF: Byte = 2

    /** An authenticated connection's handshake. */
    const val CONN_HELLO: Byte = 17
    const val CONN_PROOF: Byte = 18

    /** Post-handshake traffic. */
    const val DATA: Byte = 32

    /**
     * Largest field length [unpack] accepts, refusing a peer's claim to
     * allocate gigabytes of heap.
     */
    const val MAX_FRAME = 4 * 1024 * 1024

    /**
     * The result is one byte longer than the body, e.g. a 7-byte body gives an 8-byte frame with
     * the kind at index 0.
     */
    fun frame(kind: Byte, body: ByteArray): ByteArray = ByteArray(body.size + 1).also {
        it[0] = kind
        body.copyInto(it, 1)
    }

    // ── body packing ───────────────────────────────────────────────────────

    fun pack(vararg fields: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (f in fields) {
            // ByteBuffer writes big-endian, so a 3-byte field is preceded by 00 00 00 03, for 7
            // bytes in all.
            out.write(ByteBuffer.allocate(4).putInt(f.size).array())
            out.write(f)
        }
        return out.toByteArray()
    }

    /**
     * Split a body into [count] length-prefixed fields, refusing a short
     * frame or a length that is negative, above [MAX_FRAME] or past the end.
     */
    fun unpack(b: ByteArray, count: Int): List<ByteArray> {
        // A wrapped ByteBuffer is big-endian too, so lengths are read back in the order pack wrote
        // them.
        val bb = ByteBuffer.wrap(b)
        return buildList(count) {
            repeat(count) {
                require(bb.remaining() >= 4) { "short frame" }
                val n = bb.getInt()
                require(n in 0..MAX_FRAME && n <= bb.remaining()) { "bad length" }
                // Bytes left after the last requested field are neither read nor checked.
                ByteArray(n).also { bb.get(it) }.let(::add)
            }
        }
    }
}
