package net.valremex.andee.peer

import java.math.BigInteger
import java.security.KeyPair

/**
 * The peer layer's protocol — the pairing and connect handshakes, and the encrypted
 * framing over a paired link.
 *
 * Free of transports: everything works over `ByteArray` values handed in by the caller.
 *
 * ### Two handshakes, two guarantees
 *
 * **Pairing** ([PairingSession]) happens once, by [newCode]'s six digits. It has to
 * mean "this is really you", over a wire anyone on it could be listening to and alter.
 * So each side HMACs the whole conversation so far under a key only someone who *saw
 * the code* can derive — see the `equal` check in [PairingSession.finish].
 *
 * **Connecting** ([Connection]) happens every time afterward and can't know the code
 * any more, so it proves possession of the paired key instead of a shared secret — a
 * signature over a fresh ECDH exchange.
 *
 * ### What each message carries
 *
 * A pairing message ([Hello]) carries an id, a name, the peer's *permanent* public key,
 * and the *this-time's* ephemeral public key for ECDH. A connect message ([ConnHello])
 * carries the permanent key, the ephemeral key and a fresh nonce. [Session.peer] is
 * what a successful connect hands back.
 *
 * ### Framing
 *
 * Once a [Session] exists, data flows as [ByteArray] frames each carrying its own
 * counter as its AEAD nonce. That's the whole replay defence: a nonce that only moves
 * forward can't be replayed, because the receiver refuses anything it's already seen —
 * and it has no need to decide whether to refuse anything *else*, because the AEAD
 * tag already fails on any frame it didn't actually send, in either direction.
 */
object PeerProtocol {

    // -----------------------------------------------------------------------
    // Identity & pairing codes
    // -----------------------------------------------------------------------

    /** Six random digits. */
    fun newCode(): String {
        val n = BigInteger(1, PeerCrypto.random(8)).mod(BigInteger.valueOf(1_000_000)).toInt()
        return String.format("%06d", n)
    }

    /** This device's identity for a given `id`. */
    class Identity(val id: String, val name: String, val keys: KeyPair) {
        val publicBytes: ByteArray get() = PeerCrypto.publicBytes(keys.public)
        val fingerprint: String get() = PeerCrypto.fingerprint(publicBytes)
    }

    fun newIdentity(id: String, name: String): Identity =
        Identity(id, name, PeerCrypto.newKeyPair())

    // -----------------------------------------------------------------------
    // The hello messages
    // -----------------------------------------------------------------------

    /**
     * Deliberately sent in the clear: a passive eavesdropper learning an id, a name,
     * and a public key gains nothing usable (the keys are safe to make public by
     * construction). What would matter — being able to *prove* anything — happens
     * entirely after this.
     */
    class Hello(
        val id: String,
        val name: String,
        val identity: ByteArray,
        val ephemeral: ByteArray,
    )

    class ConnHello(val identity: ByteArray, val ephemeral: ByteArray, val nonce: ByteArray)

    data class Peer(val id: String, val name: String, val publicKey: ByteArray) {
        val fingerprint: String get() = PeerCrypto.fingerprint(publicKey)
        override fun equals(other: Any?): Boolean =
            other is Peer && other.id == id && other.publicKey.contentEquals(publicKey)
        override fun hashCode(): Int = id.hashCode()
    }

    // -----------------------------------------------------------------------
    // Pairing handshake
    // -----------------------------------------------------------------------

    class PairingFailed(why: String) : Exception(why)

    /**
     * One side of a pairing.
     *
     * Usage: both sides exchange [hello]s, call [receiveHello], then call [prove]
     * and send that. Each side then calls [finish] with what the other sent, and gets
     * the other's [Peer] back, or an exception if the two sides didn't share `code`.
     */
    class PairingSession(
        private val me: Identity,
        private val code: String,
        val maxTries: Int = 3,
    ) {
        private val eph = PeerCrypto.codeKeyPair(code)
        private var theirId: String = ""
        private var theirName: String = ""
        private var theirIdentity: ByteArray? = null
        private var theirEph: ByteArray? = null
        private var secret: ByteArray? = null

        fun hello(): Hello = Hello(me.id, me.name, me.publicBytes, PeerCrypto.publicBytes(eph.public))

        fun receiveHello(h: Hello) {
            theirId = h.id
            theirName = h.name
            theirIdentity = h.identity
            theirEph = h.ephemeral
            secret = PeerCrypto.ecdh(eph.private, PeerCrypto.publicFrom(h.ephemeral))
        }

        /**
         * Prove we both hold [code], over the contents of *both* hellos.
         *
         * The MAC covers not just the ECDH output but which identity keys each side
         * presented; if they're tampered with in transit the two halves' transcripts
         * stop matching and [finish] rejects it — this isn't just ECDH, it's ECDH
         * authenticated by a code a person had to see.
         */
        fun prove(initiator: Boolean): ByteArray {
            val s = secret ?: throw PairingFailed("no hello received")
            return PeerCrypto.hmac(PeerCrypto.hkdf(s, SALT, "pair-mac-key"), transcript(initiator, mine = true))
        }

        fun finish(initiator: Boolean, theirProof: ByteArray): Peer {
            val s = secret ?: throw PairingFailed("no hello received")
            val expected = PeerCrypto.hmac(PeerCrypto.hkdf(s, SALT, "pair-mac-key"), transcript(initiator, mine = false))
            if (!PeerCrypto.equal(expected, theirProof)) {
                // No detail on *why* — "wrong code" and "man in the middle" look
                // exactly the same here.
                throw PairingFailed("the code does not match, or the keys were tampered with")
            }
            return Peer(theirId, theirName, theirIdentity!!)
        }

        /** `mine = true` → the transcript this side's own `prove` binds. */
        private fun transcript(initiator: Boolean, mine: Boolean): ByteArray {
            val mineBytes = me.publicBytes
            val theirBytes = theirIdentity!!
            // The initiator's own identity always goes first, whichever side this is —
            // both sides must compute the same bytes for the MAC to be comparable.
            val proverIsInitiator = (initiator == mine)
            val first = if (proverIsInitiator == mine) mineBytes else theirBytes
            val second = if (proverIsInitiator == mine) theirBytes else mineBytes
            val role = if (proverIsInitiator) "initiator" else "responder"
            return PeerCrypto.sha256(code.toByteArray(), first, second, role.toByteArray())
        }

        private companion object {
            val SALT = "andee-peer-pair-v1".toByteArray()
        }
    }

    // -----------------------------------------------------------------------
    // Connect handshake — every reconnect after pairing
    // -----------------------------------------------------------------------

    class Rejected(why: String) : Exception(why)

    /**
     * One side of a connection between two already-paired devices.
     *
     * Both sides prove the same thing — ownership of their stored identity key — and
     * derive their two directional session keys from the same ECDH, so the exchange is
     * symmetric: [initiator] records which side you were, that's all that changes how
     * each side lays out the transcript both signatures cover.
     */
    class Connection(
        private val me: Identity,
        private val initiator: Boolean,
        private val lookup: (identityKey: ByteArray) -> Peer?,
    ) {
        private val eph = PeerCrypto.newKeyPair()
        private val nonce = PeerCrypto.random(16)
        private var peer: Peer? = null
        private var theirHello: ConnHello? = null

        fun hello(): ConnHello = ConnHello(me.publicBytes, PeerCrypto.publicBytes(eph.public), nonce)

        fun receiveHello(h: ConnHello) {
            // A connection from a device we never paired is rejected outright, not
            // treated as a pairing request.
            peer = lookup(h.identity) ?: throw Rejected(
                "unknown device ${PeerCrypto.fingerprint(h.identity)}",
            )
            theirHello = h
        }

        /**
         * Sign the whole exchange. [receiveHello] must have been called first — the
         * transcript includes both nonces, so there's nothing correct to sign until
         * both sides' hellos are in.
         */
        fun proof(): ByteArray = PeerCrypto.sign(me.keys.private, signedBytes(mine = true))

        fun finish(theirProof: ByteArray): Session {
            val p = peer ?: throw Rejected("no hello received")
            val th = theirHello!!
            val theirPub = PeerCrypto.publicFrom(p.publicKey)
            if (!PeerCrypto.verify(theirPub, signedBytes(mine = false), theirProof)) {
                throw Rejected("signature does not verify")
            }
            val shared = PeerCrypto.ecdh(eph.private, PeerCrypto.publicFrom(th.ephemeral))
            // Salted by both sides' fresh nonces, so reconnecting never reuses an
            // earlier session's keys. Each direction gets its own key; which side is
            // "initiator" only decides which of the two keys this side sends with.
            val init = nonceFirst()
            val resp = nonceSecond()
            val aKey = PeerCrypto.hkdf(shared, PeerCrypto.sha256(init, resp), "initiator->responder")
            val bKey = PeerCrypto.hkdf(shared, PeerCrypto.sha256(init, resp), "responder->initiator")
            return if (initiator) Session(aKey, bKey, p) else Session(bKey, aKey, p)
        }

        /**
         * The initiator's nonce, then the responder's — the same order on both sides,
         * so both compute the same salt and transcript.
         */
        private fun nonceFirst(): ByteArray = if (initiator) nonce else theirHello!!.nonce
        private fun nonceSecond(): ByteArray = if (initiator) theirHello!!.nonce else nonce

        /**
         * What this side's own signature binds (`mine = true`), and what [finish]
         * reproduces for the *other* side's: the transcript is canonical (always laid
         * out "initiator first"), and only the role tag it ends with is per-signer.
         */
        private fun signedBytes(mine: Boolean): ByteArray {
            val th = theirHello!!
            val myEph = PeerCrypto.publicBytes(eph.public)
            // To compute the OTHER side's signature correctly we have to pretend to be
            // that side: swap which computed value plays the "initiator" role.
            val signerIsInitiator = if (mine) initiator else !initiator
            val initiatorEph = if (initiator) myEph else th.ephemeral
            val responderEph = if (initiator) th.ephemeral else myEph
            val initiatorId = if (initiator) me.publicBytes else th.identity
            val responderId = if (initiator) th.identity else me.publicBytes
            return PeerCrypto.sha256(
                "andee-peer-connect-v1".toByteArray(),
                initiatorId, responderId, initiatorEph, responderEph,
                nonceFirst(), nonceSecond(),
                (if (signerIsInitiator) "I" else "R").toByteArray(),
            )
        }
    }

    // -----------------------------------------------------------------------
    // Sessions
    // -----------------------------------------------------------------------

    /**
     * An established, bidirectionally authenticated channel.
     *
     * Sending and receiving each have their own key and their own counter, which is
     * used as the AEAD nonce.
     */
    class Session(private val sendKey: ByteArray, private val recvKey: ByteArray, val peer: Peer) {
        private var sendCounter = 0L
        private var recvCounter = 0L

        @Synchronized
        fun encrypt(plain: ByteArray): ByteArray {
            val c = sendCounter++
            return PeerCrypto.seal(sendKey, PeerCrypto.nonceFor(c), AAD, plain)
        }

        /** Null if this frame isn't the next one expected, or wasn't sent by the other end at all. */
        @Synchronized
        fun decrypt(sealed: ByteArray): ByteArray? {
            val plain = PeerCrypto.open(recvKey, PeerCrypto.nonceFor(recvCounter), AAD, sealed) ?: return null
            recvCounter++
            return plain
        }

        private companion object {
            val AAD = "andee-peer-frame-v1".toByteArray()
        }
    }
}
