/*
 * Runs this device's side of a LAN peer network on Android. A persisted on/off switch starts or
 * stops three things: a TCP server on port 9120, an mDNS announcement, and an mDNS browse. Browsed
 * services are resolved one at a time into `seen`, and paired peers among them are dialed on
 * background threads. Open channels are kept in `links` through the `events` callbacks, which also
 * hand messages to `tasks`. Pairing either hosts an invite (`invite`) or consumes a scanned one
 * (`pairFromQr`), and `rows` merges the store, `seen` and `links` into a roster. State changes
 * funnel through `changed`, while `start` and `stop` are synchronized and `stop` tears down
 * everything `start` built.
 */
package net.valremex.andee.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build

import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque

import net.valremex.andee.peer.PairingCode
import net.valremex.andee.peer.PeerChannel
import net.valremex.andee.peer.PeerClient
import net.valremex.andee.peer.PeerDiscovery
import net.valremex.andee.peer.PeerEvents
import net.valremex.andee.peer.PeerProtocol
import net.valremex.andee.peer.PeerProtocol.Identity
import net.valremex.andee.peer.PeerQr
import net.valremex.andee.peer.PeerServer
import net.valremex.andee.peer.PeerStore
import net.valremex.andee.peer.PeerStore.Trust
import net.valremex.andee.peer.PeerTasks
import net.valremex.andee.util.Log

import org.json.JSONObject

/**
 * The Android side of the peer network: the server, mDNS announce and browse, dialing, the
 * roster, and pairing (hosting an invite or scanning one).
 *
 * Off until turned on, because turning it on starts a LAN server. While it is on we announce
 * ourselves and come online to paired peers; pairing opens only when [invite] is called.
 */
class AndroidPeers(context: Context) {

    /**
     * The application context is used, not the one passed in, so this object does not hold on to a
     * shorter-lived context.
     */
    private val app = context.applicationContext
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Built on first use; the device name falls back to "Android" when Build.MODEL is blank.
     */
    val store: PeerStore by lazy { PeerStore(PeerKeystore(app), { Build.MODEL.ifBlank { "Android" } }) }
    /**
     * A getter, so every access looks the preferences up again rather than caching them.
     */
    private val prefs get() = app.getSharedPreferences("peer_prefs", Context.MODE_PRIVATE)

    /**
     * The setter persists the value, stores it, starts or stops, then notifies. Setting true while
     * already on still restarts everything, because `start` begins with `stop`.
     */
    @Volatile var enabled: Boolean = prefs.getBoolean("on", false)
        set(value) { prefs.edit().putBoolean("on", value).apply(); field = value;
            if (value) start() else stop(); changed() }

    /**
     * Volatile because `invite` and `cancelCode` read it without holding the monitor that `start`
     * and `stop` use.
     */
    @Volatile private var server: PeerServer? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var lock: WifiManager.MulticastLock? = null

    /** Peers found over mDNS and open links, both keyed by the peer's id. */
    internal val seen = ConcurrentHashMap<String, PeerDiscovery.Found>()
    /**
     * At most one channel per peer id; `onConnected` writes here and `onDisconnected` and `unpair`
     * remove entries.
     */
    internal val links = ConcurrentHashMap<String, PeerChannel>()

    /** A pairing this device is hosting right now, if any. */
    @Volatile var code: PairingCode? = null
        private set
    /**
     * Holds the message of the most recent failure from starting, announcing, discovering, finding
     * a Wi-Fi address or dialing. `start` resets it to empty.
     */
    @Volatile var lastError: String = ""
        private set
    /**
     * Both callbacks run on whichever thread calls `changed`, which can be an NSD callback thread,
     * a dial thread or the caller's own thread.
     */
    @Volatile var onChange: () -> Unit = { }
    @Volatile var onCount: (Int) -> Unit = { }

    /** Tells listeners that something changed, along with the number of paired peers. */
    private fun changed() {
        onChange()
        // The count is of paired peers in the store, not of peers that are linked or seen.
        onCount(store.all().size)
    }

    /** Start serving and announcing if it is on already. */
    fun startIfEnabled() { if (enabled) start() }

    /**
     * Calls `stop` first so a second start cannot leave a second server, lock or listener behind.
     * If a step throws, the steps already done stay in place until the next `stop`.
     */
    @Synchronized private fun start() {
        stop()
        val me = store.identity()
        lastError = ""
        runCatching {
            val l = wifi.createMulticastLock("andee-peers").apply {
                // Without reference counting, the single `release` in `stop` drops the lock no
                // matter how many times it was acquired.
                setReferenceCounted(false); acquire()
            }
            lock = l

            // `onPaired` reads `inviteTrust` at the moment pairing completes, so the trust passed
            // to the latest `invite` call is the one applied.
            val s = PeerServer(
                port = PeerDiscovery.DEFAULT_PORT,
                me = me,
                pins = store,
                events = events,
                // A confirmed pairing gets the trust chosen for the invite.
                onPaired = { peer ->
                    store.setTrust(peer.id, inviteTrust)
                    Log.i(TAG, "paired with ${peer.name} (${inviteTrust.key})")
                    code = null
                    changed()
                },
            ).also { it.setReuseAddr(true) }
            // The server's accept loop blocks, so it runs on its own daemon thread.
            Thread({ runCatching { s.run() } }, "peer-server").apply { isDaemon = true }.start()
            server = s

            // Both register listeners with NsdManager and store them, so `stop` can unregister
            // them.
            announce(me)
            discover(me)
        }.onFailure { lastError = it.message.orEmpty(); Log.w(TAG, "peers could not start", it) }
    }

    @Synchronized private fun stop() {
        // Each teardown step is wrapped separately so one failure does not skip the rest.
        runCatching { registration?.let { nsd.unregisterService(it) } }
        runCatching { discoveryListener?.let { nsd.stopServiceDiscovery(it) } }
        registration = null; discoveryListener = null
        runCatching { server?.stop(200) }; server = null
        runCatching { lock?.release() }; lock = null
        // Every link is closed before the maps are cleared; any hosted pairing code is dropped as
        // well.
        links.values.forEach { runCatching { it.close() } }
        links.clear(); seen.clear(); code = null
    }

    // ---- Announce and discover ---------------------------------------------

    private fun announce(me: Identity) {
        val info = NsdServiceInfo().apply {
            // The name uses the first 8 characters of the id. `onServiceFound` and `onServiceLost`
            // rebuild the same form to recognise this device and to match a lost peer.
            serviceName = "andee-${me.id.take(8)}"
            serviceType = PeerDiscovery.SERVICE_TYPE
            port = PeerDiscovery.DEFAULT_PORT
            // The id and key fingerprint ride in the record, so a browsing device knows who is
            // there before connecting.
            setAttribute(PeerDiscovery.TXT_ID, me.id)
            setAttribute(PeerDiscovery.TXT_NAME, me.name)
            setAttribute(PeerDiscovery.TXT_FP, me.fingerprint)
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) { Log.i(TAG, "announcing as ${i.serviceName}") }
            // Failures surface only through `lastError`; no `changed` call follows, so listeners
            // see it on the next notification.
            override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) { lastError = "announce failed ($e)" }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
        }
        registration = l
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
    }

    private fun discover(me: Identity) {
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) { lastError = "discovery failed ($e)" }
            override fun onStopDiscoveryFailed(t: String, e: Int) {}

            override fun onServiceFound(i: NsdServiceInfo) {
                if (i.serviceName == "andee-${me.id.take(8)}") return  // that is us
                // Resolving gives the address and the record together.
                resolveLater(i, attempt = 0)
            }

            override fun onServiceLost(i: NsdServiceInfo) {
                // A lost event carries only the service name, so `seen` is searched for the entry
                // whose derived name matches, and only the first match is removed.
                seen.values.firstOrNull { "andee-" + it.id.take(8) == i.serviceName }?.let {
                    seen.remove(it.id)
                    changed()
                }
            }
        }
        discoveryListener = l
        nsd.discoverServices(PeerDiscovery.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
    }

    /** One resolve at a time, and a retry that waits for the previous one to finish first. */
    private val resolveQueue = ArrayDeque<Pair<NsdServiceInfo, Int>>()
    /**
     * Guarded by the `resolveQueue` monitor, together with the queue itself.
     */
    private var resolving = false

    private fun resolveLater(i: NsdServiceInfo, attempt: Int) {
        // Enqueues first, then pumps; the pump returns at once if a resolve is already in flight.
        synchronized(resolveQueue) { resolveQueue.addLast(i to attempt) }
        pumpResolve()
    }

    private fun pumpResolve() {
        // Under the lock, this takes the head and marks resolving in one step. The `return` inside
        // leaves `pumpResolve` entirely when busy or empty.
        val (next, attempt) = synchronized(resolveQueue) {
            if (resolving) return
            val head = resolveQueue.removeFirstOrNull() ?: return
            resolving = true
            head
        }
        // Clears the flag and pumps the next entry. Every path through the listener must call it
        // once, or the queue stops moving.
        val done = { synchronized(resolveQueue) { resolving = false }; pumpResolve() }

        runCatching {
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, e: Int) {
                    // Retry later with a growing delay, up to RESOLVE_TRIES times.
                    Log.w(TAG, "resolve ${s.serviceName} failed ($e), attempt $attempt")
                    // The delay grows linearly: attempt 0 failing retries after 800 ms, attempt 4
                    // after 4000 ms, and attempt 5 failing gives up. That makes six resolves at
                    // most, and each retry rejoins the queue at its tail.
                    if (attempt < RESOLVE_TRIES) {
                        resolveHandler.postDelayed({ resolveLater(next, attempt + 1) }, RESOLVE_RETRY_MS * (attempt + 1))
                    }
                    done()
                }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    val a = s.attributes
                    // A record without an id attribute or without a host is dropped, but still
                    // releases the pump.
                    val peerId = a[PeerDiscovery.TXT_ID]?.let { String(it) } ?: return done()
                    val host = s.host?.hostAddress ?: return done()
                    // A later resolve for the same id overwrites the earlier entry, so the latest
                    // host and port win.
                    seen[peerId] = PeerDiscovery.Found(
                        id = peerId,
                        name = a[PeerDiscovery.TXT_NAME]?.let { String(it) }.orEmpty(),
                        host = host,
                        port = s.port,
                        fingerprint = a[PeerDiscovery.TXT_FP]?.let { String(it) }.orEmpty(),
                    )
                    Log.i(TAG, "found ${seen[peerId]?.name} at $host")
                    // Dial a paired peer that is not linked yet.
                    if (store.byId(peerId) != null && links[peerId]?.isOpen != true) {
                        Thread { connect(peerId) }.apply { isDaemon = true; name = "peer-dial" }.start()
                    }
                    changed()
                    done()
                }
            })
        }.onFailure {
            // If the resolve cannot start, release the pump so the queue keeps moving.
            Log.w(TAG, "resolve could not start", it)
            done()
        }
    }
    /**
     * Retries are posted to the main looper. There `resolveLater` only enqueues and starts a
     * non-blocking resolve.
     */
    private val resolveHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // ---- Pairing -------------------------------------------------------

    @Volatile private var inviteTrust: Trust = Trust.FRIEND

    /**
     * Host a pairing bound to a fresh code. Returns the invite QR payload for the other side to
     * scan, or null if there is no server or no LAN address. The peer that pairs gets [trust].
     */
    fun invite(trust: Trust): String? {
        // Turning peers on runs `start` synchronously, so the `server` check on the next line sees
        // the new server.
        if (!enabled) enabled = true
        val s = server ?: return null
        // With no IPv4 address on the active network, there is nothing to put in the QR, so the
        // call fails with a message.
        val host = lanAddress() ?: run { lastError = "no Wi-Fi address"; return null }
        inviteTrust = trust
        // The trust is set before pairing opens, so an early `onPaired` callback already reads it.
        val c = PairingCode(PeerProtocol.newCode()); s.openPairing(c); code = c; changed()
        val me = store.identity()
        return PeerQr.encode(PeerQr.Invite(host, PeerDiscovery.DEFAULT_PORT, me.id, me.name, me.fingerprint, c.code))
    }

    /** Close a hosted pairing without one having come. */
    fun cancelCode() { server?.closePairing(); code = null; changed() }

    private fun lanAddress(): String? {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Takes the active network's first non-loopback IPv4 address; an IPv6-only link yields
        // null.
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return link.linkAddresses.map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }

    fun setTrust(id: String, t: Trust) { store.setTrust(id, t); changed() }

    /** Per-peer auto-accept; see [PeerStore.setAutoAccept]. */
    fun setAutoAccept(id: String, on: Boolean) { store.setAutoAccept(id, on); changed() }

    /**
     * Pair from a scanned invite: reach the host it names and confirm the code against the key it
     * carries. Throws [PeerClient.Failed] if no host could be paired with.
     */
    fun pairFromQr(raw: String): PeerProtocol.Peer {
        // A payload that does not decode throws IllegalArgumentException, not PeerClient.Failed.
        val inv = PeerQr.decode(raw) ?: throw IllegalArgumentException("not an Andee pairing code")
        val me = store.identity()
        // Try the invite's address first, then wherever mDNS last saw that peer.
        val candidates = listOfNotNull(inv.host, seen[inv.id]?.host).distinct()
        var lastErr: PeerClient.Failed? = null
        // Hosts are tried in order; the first that pairs returns, and each failure is kept for the
        // final throw.
        for (host in candidates) {
            try {
                // The fingerprint arrives with the invite, so the other side's key is checked
                // against it.
                val peer = PeerClient.pair(host, inv.port, me, inv.code, store, expectFingerprint = inv.fingerprint)
                // Storing the address lets `dial` reach this peer later even when mDNS has not
                // seen it.
                store.setAddress(peer.id, host, inv.port)
                // Pairing turns peers on here too, so the switch matches.
                if (!enabled) enabled = true else changed()
                return peer
            } catch (e: PeerClient.Failed) {
                lastErr = e
            }
        }
        // The fallback message is used only when no candidate host existed at all.
        throw lastErr ?: PeerClient.Failed("could not reach ${inv.name}")
    }

    // ---- The roster ----------------------------------------------------

    data class Row(
        val id: String, val name: String, val fingerprint: String,
        val paired: Boolean, val reachable: Boolean, val linked: Boolean,
        val found: PeerDiscovery.Found?, val trust: Trust, val auto: Boolean,
    )

    /**
     * Ids come from both paired and seen peers. The name and fingerprint prefer the stored copy,
     * and `reachable` means mDNS currently sees the peer.
     */
    fun rows(): List<Row> {
        val paired = store.all().associateBy { it.id }
        /**
         * The final sort is stable, so rows with the same paired flag and name keep this id order.
         * For example, two unpaired peers named "Tab" appear by ascending id.
         */
        val ids = (paired.keys + seen.keys).toSortedSet()
        return ids.map { id ->
            val p = paired[id]; val f = seen[id]
            Row(id, p?.name ?: f?.name.orEmpty(), p?.fingerprint ?: f?.fingerprint.orEmpty(),
                paired = p != null, reachable = f != null, linked = links[id]?.isOpen == true,
                found = f, trust = store.trust(id), auto = store.autoAccept(id))
        }.sortedWith(compareByDescending<Row> { it.paired }.thenBy { it.name })
    }

    private val dialing = ConcurrentHashMap.newKeySet<String>()

    /**
     * Dial a paired peer. Returns true at once if already linked. Only one dial per peer runs at
     * a time; a call while one is in flight returns false.
     */
    fun connect(id: String): Boolean {
        links[id]?.takeIf { it.isOpen }?.let { return true }
        // `add` returns false when the id is already present, which is how a concurrent dial is
        // refused.
        if (!dialing.add(id)) return false
        // `finally` frees the id even if `dial` throws, so later dials are not locked out.
        try { return dial(id) } finally { dialing.remove(id) }
    }

    /**
     * Tries the host and port from mDNS first, then the stored address; `distinct` drops the
     * second when the pair is identical.
     */
    private fun dial(id: String): Boolean {
        // Where mDNS saw the peer first, then the last address that worked.
        val targets = listOfNotNull(
            seen[id]?.let { it.host to it.port },
            store.address(id),
        ).distinct()
        for ((host, port) in targets) {
            val result = runCatching {
                PeerClient.connect(host, port, store.identity(), store, events, timeoutMs = 4_000)
            }
            // Each failed target overwrites `lastError`, so after a full failure it holds the last
            // target's message.
            result.onFailure { lastError = it.message.orEmpty() }
            if (result.isSuccess) { store.setAddress(id, host, port); changed(); return true }
        }
        // Notifies on failure too, so listeners can show the new `lastError`.
        changed(); return false
    }

    fun unpair(id: String) {
        // The link is closed before the peer is removed from the store.
        links.remove(id)?.close()
        store.remove(id)
        changed()
    }

    /** Send a ping to a linked peer; false if it is not linked or the send failed. */
    fun ping(id: String): Boolean {
        // Returns whatever `send` reports; the channel's `isOpen` is not checked first. The other
        // side echoes `n` back in a pong.
        val ch = links[id] ?: return false
        return ch.send(
            JSONObject().put("type", "ping").put("n", (System.nanoTime() % 1000).toInt())
        )
    }

    // ---- Channel events ------------------------------------------------

    val tasks = PeerTasks(object : PeerTasks.Net {
        // Adapts this class to the interface `PeerTasks` uses; every answer is read live from the
        // store, `seen` and `links`.
        override val platform = "phone"
        override val can = PeerTasks.canFor("phone")
        override fun trust(id: String) = store.trust(id)
        override fun enabled() = enabled
        override fun paired() = store.all()
        // A peer counts as reachable if mDNS sees it now or an address for it was stored earlier.
        override fun reachable(id: String) = seen.containsKey(id) || store.address(id) != null
        override fun channel(id: String): PeerChannel? = links[id]
        // The label sends the call to the outer `connect` rather than recursing into this
        // override.
        override fun connect(id: String) = this@AndroidPeers.connect(id)
    })

    /**
     * Shared by the server and by outgoing dials, so links from either direction land in the same
     * map.
     */
    private val events = object : PeerEvents {
        override fun onConnected(channel: PeerChannel) {
            // A new channel for the same peer id replaces the entry that was there.
            links[channel.peer.id] = channel
            Log.i(TAG, "linked: ${channel.peer.name}")
            // Remember where this peer was reached, at the peer port rather than the port it
            // dialed from.
            channel.remoteHost?.let { store.setAddress(channel.peer.id, it, PeerDiscovery.DEFAULT_PORT) }
            changed()
            // Let tasks pick up this peer.
            tasks.onConnected(channel)
        }
        // Removes the peer's entry only while it is still this channel, so a newer one stays linked.
        override fun onDisconnected(channel: PeerChannel) { links.remove(channel.peer.id, channel); changed() }
        override fun onMessage(channel: PeerChannel, msg: JSONObject) {
            // Tasks handle their own messages; a ping gets a pong.
            if (tasks.onMessage(channel, msg)) return
            when (msg.optString("type")) {
                "ping" ->
                    channel.send(JSONObject().put("type", "pong").put("n", msg.optInt("n")))
            }
        }
        // A refused connection is only logged; `lastError` and listeners are left alone.
        override fun onRejected(remote: String, why: String) {
            Log.w(TAG, "refused $remote: $why")
        }
    }

    private companion object {
        const val TAG = "Peers"
        /**
         * Base delay for resolve retries, multiplied by the next attempt number.
         */
        const val RESOLVE_RETRY_MS = 800L
        /**
         * Attempts are numbered from 0, so this allows five retries after the first resolve.
         */
        const val RESOLVE_TRIES = 5
    }
}
