/*
 * Fixes the names a discovery implementation advertises and parses: the service type, TXT keys and
 * fallback port. It also defines the Found record and the Listener through which peers are
 * reported.
 */
package net.valremex.andee.peer

/**
 * Peer discovery contract. The protocol layer consumes [Listener] events and never touches
 * the concrete discovery implementation directly.
 */
object PeerDiscovery {
    /** mDNS service type. */
    const val SERVICE_TYPE = "_andee-peer._tcp"
    /** TXT record keys. */
    const val TXT_ID   = "id"
    const val TXT_NAME = "name"
    const val TXT_FP   = "fp"
    /** When the host didn't provide a port, the default value. */
    const val DEFAULT_PORT = 9120

    data class Found(val id: String, val name: String, val host: String,
                     val port: Int, val fingerprint: String)

    /** Callback fired when a remote peer is found / removed by discovery. */
    interface Listener {
        fun onFound(f: Found)
        /**
         * Only the id arrives here, so a listener must key whatever it kept from onFound by
         * Found.id.
         */
        fun onLost(id: String)
    }
}
