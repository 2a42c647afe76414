/*
 * Keeps this device's identity keypair and the list of paired peers in one JSON document inside a
 * NotebookStore, under an "identity" object and a "peers" array. Every read reloads and parses the
 * whole document, and every change loads it, edits it and writes it back while holding a single
 * lock, so read-modify-write steps in this instance don't interleave. The identity is created
 * lazily on first request, written to the store, then cached in a volatile field, and rename and
 * wipe update or clear that cache under the same lock. Per-peer extras such as trust, auto-accept
 * and last address sit beside each entry's id, name and base64 public key.
 */
package net.valremex.andee.peer

import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

import net.valremex.andee.config.NotebookStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-device half of [PeerPins] plus this device's own [PeerProtocol.Identity].
 *
 * The identity is a keypair: the public half is what a peer pins, the private
 * half must never leave this device. Both live in the one [NotebookStore]
 * record, next to the list of paired peers.
 */
class PeerStore(
    private val store: NotebookStore,
    /** Default display name used until the owner picks one (e.g. "Pixel 7"). */
    private val defaultName: () -> String,
) : PeerPins {

    /**
     * The identity is a keypair GENERATION — not something to produce twice.
     * Two racing first-readers would otherwise each generate their own and one
     * `write` would win, leaving the losing caller holding a device key this
     * store no longer contains.
     *
     * A lock and a cache make "generate once" an invariant instead of an
     * assumption.
     */
    @Volatile private var identityCache: PeerProtocol.Identity? = null
    private val lock = Any()

    fun identity(): PeerProtocol.Identity {
        // Lock-free fast path; the check is repeated inside the lock because another thread may
        // have filled the cache while this one waited.
        identityCache?.let { return it }
        synchronized(lock) {
            identityCache?.let { return it }
            val root = load(forWrite = true)
            // A stored identity that fails to parse (missing field, bad base64, bad key bytes) is
            // treated as absent, so a fresh keypair is generated and overwrites it.
            val existing = root.optJSONObject("identity")?.let { runCatching { fromJson(it) }.getOrNull() }
            if (existing != null) {
                identityCache = existing
                return existing
            }
            val fresh = PeerProtocol.Identity(
                id = UUID.randomUUID().toString(),
                name = defaultName(),
                keys = PeerCrypto.newKeyPair(),
            )
            // Persist before publishing to the cache.
            root.put("identity", toJson(fresh))
            // If the write fails, save throws before the cache is set, so no caller receives a key
            // the store does not hold.
            save(root)
            identityCache = fresh
            return fresh
        }
    }

    fun rename(name: String) {
        synchronized(lock) {
            // identity() takes the same lock again; JVM monitors are reentrant, so this does not
            // deadlock, and it may create the identity first.
            val cur = identity()
            // Blank input keeps the current name; otherwise the trimmed name is cut to 40
            // characters, e.g. "  Phone  " becomes "Phone".
            val renamed = PeerProtocol.Identity(cur.id, name.trim().ifEmpty { cur.name }.take(40), cur.keys)
            val root = load(forWrite = true)
            root.put("identity", toJson(renamed))
            save(root)
            identityCache = renamed
        }
    }

    /**
     * Compares key bytes by content, so a freshly decoded array matches the stored one.
     */
    override fun byKey(publicKey: ByteArray): PeerProtocol.Peer? =
        all().firstOrNull { it.publicKey.contentEquals(publicKey) }

    override fun byId(id: String): PeerProtocol.Peer? = all().firstOrNull { it.id == id }

    override fun all(): List<PeerProtocol.Peer> = synchronized(lock) {
        // Entries that fail to parse are dropped instead of failing the whole list, and results
        // are sorted by name, so their order does not follow the stored array.
        val arr = load().optJSONArray("peers") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            runCatching { peerFrom(arr.getJSONObject(i)) }.getOrNull()
        }.sortedBy { it.name }
    }

    override fun add(peer: PeerProtocol.Peer) = synchronized(lock) {
        val root = load(forWrite = true)
        val arr = root.optJSONArray("peers") ?: JSONArray()
        val kept = JSONArray()
        var before: JSONObject? = null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Re-adding an existing id drops the old entry and appends a new one at the end,
            // keeping its trust and auto settings but resetting paired_at to now.
            if (o.optString("id") != peer.id) kept.put(o) else before = o
        }
        kept.put(
            JSONObject()
                .put("id", peer.id)
                .put("name", peer.name)
                .put("key", b64(peer.publicKey))
                .put("paired_at", System.currentTimeMillis())
                .put("trust", before?.optString("trust")?.ifEmpty { null } ?: Trust.FRIEND.key)
                .put("auto", before?.optBoolean("auto") ?: false),
        )
        save(root.put("peers", kept))
    }

    override fun remove(id: String): Boolean = synchronized(lock) {
        val root = load(forWrite = true)
        val arr = root.optJSONArray("peers") ?: return false
        val kept = JSONArray()
        var hit = false
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("id") == id) hit = true else kept.put(o)
        }
        // The store is written only when an entry was actually removed, and the result tells the
        // caller whether the id existed.
        if (hit) save(root.put("peers", kept))
        hit
    }

    fun pairedAt(id: String): Long = synchronized(lock) {
        val arr = load().optJSONArray("peers") ?: return 0
        // Returns 0 when there is no peers array, the id is unknown, or the entry lacks paired_at.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") == id) return arr.getJSONObject(i).optLong("paired_at")
        return 0
    }

    /** How much we trust a peer. */
    enum class Trust(val key: String) {
        /** One of our own devices. */
        OWN("own"),
        /** Someone else's device. */
        FRIEND("friend");

        companion object {
            /**
             * Null or an unrecognised key gives null, which trust() maps to FRIEND.
             */
            fun of(s: String?): Trust? = entries.firstOrNull { it.key == s }
        }
    }

    fun trust(id: String): Trust = synchronized(lock) {
        // An id with no entry is reported as FRIEND.
        val o = record(id) ?: return Trust.FRIEND
        // A record with no `trust` field, or an unknown one, is treated as FRIEND.
        Trust.of(o.optString("trust")) ?: Trust.FRIEND
    }

    fun setTrust(id: String, t: Trust) = update(id) { o -> o.put("trust", t.key) }

    fun autoAccept(id: String): Boolean = synchronized(lock) { record(id)?.optBoolean("auto") ?: false }

    fun setAutoAccept(id: String, on: Boolean) = update(id) { o -> o.put("auto", on) }

    /** Where the peer was last reachable, as host and port. */
    fun address(id: String): Pair<String, Int>? = synchronized(lock) {
        val a = record(id)?.optString("addr")?.takeIf { it.isNotEmpty() } ?: return null
        val i = a.lastIndexOf(':')
        if (i <= 0) return null
        a.substring(0, i) to (a.substring(i + 1).toIntOrNull() ?: return null)
    }

    fun setAddress(id: String, host: String, port: Int) {
        val addr = "$host:$port"
        // Skips the store write when the saved host and port already match.
        if (address(id) == host to port) return
        update(id) { o -> o.put("addr", addr) }
    }

    /**
     * Does not lock itself, and every caller here holds the lock; the returned object comes from a
     * fresh load, so editing it saves nothing.
     */
    private fun record(id: String): JSONObject? {
        val arr = load().optJSONArray("peers") ?: return null
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") == id) return arr.getJSONObject(i)
        return null
    }

    /**
     * Applies f to the first entry with this id and saves the whole document; an unknown id or a
     * missing peers array changes nothing.
     */
    private fun update(id: String, f: (JSONObject) -> Unit): Unit = synchronized(lock) {
        val root = load(forWrite = true)
        val arr = root.optJSONArray("peers") ?: return
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optString("id") != id) continue
            f(arr.getJSONObject(i))
            save(root)
            return
        }
    }

    /**
     * Delete the identity AND every pairing.
     *
     * The cache dies with the record, under the same lock, so a concurrent
     * [identity] call cannot hand out the wiped key.
     */
    fun wipe() = synchronized(lock) {
        // Wipes the backing store as a whole rather than removing the identity and peers fields
        // one by one.
        store.wipe()
        identityCache = null
    }

    // ── persistence ────────────────────────────────────────────────────────

    /**
     * A document that cannot be read or parsed reads as empty; with [forWrite] it throws instead,
     * so no save built on it overwrites the identity and pairings still stored.
     */
    private fun load(forWrite: Boolean = false): JSONObject =
        runCatching { JSONObject(store.read() ?: "{}") }.getOrElse { if (forWrite) throw it else JSONObject() }

    /**
     * A failed write throws IllegalStateException, which aborts the calling operation before any
     * cache update that follows it.
     */
    private fun save(o: JSONObject) {
        if (!store.write(o.toString())) error("the pairing store could not be written")
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    private fun unb64(s: String) = Base64.getDecoder().decode(s)

    /**
     * The private key is kept as base64 of its PKCS#8 encoding, which fromJson reads back.
     */
    private fun toJson(i: PeerProtocol.Identity): JSONObject = JSONObject()
        .put("id", i.id)
        .put("name", i.name)
        .put("public", b64(i.publicBytes))
        .put("private", b64(i.keys.private.encoded)) // PKCS#8

    private fun fromJson(o: JSONObject): PeerProtocol.Identity {
        val pub = PeerCrypto.publicFrom(unb64(o.getString("public")))
        // The private key is rebuilt with an EC KeyFactory, so the stored key must be an EC key.
        val priv = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(o.getString("private"))))
        return PeerProtocol.Identity(o.getString("id"), o.getString("name"), KeyPair(pub, priv))
    }

    /**
     * getString throws on a missing field, which all() catches so that the entry is skipped.
     */
    private fun peerFrom(o: JSONObject) =
        PeerProtocol.Peer(o.getString("id"), o.getString("name"), unb64(o.getString("key")))
}
