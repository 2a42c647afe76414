package net.valremex.andee.peer

import org.json.JSONException
import org.json.JSONObject

/**
 * Protocol → upper layer callbacks.
 */
interface PeerEvents {
    /** A channel entered service. */
    @Throws(JSONException::class)
    fun onConnected(channel: PeerChannel) {}
    /** A connection dropped. */
    fun onDisconnected(channel: PeerChannel) {}
    /** A message arrived on a channel. */
    @Throws(JSONException::class)
    fun onMessage(channel: PeerChannel, msg: JSONObject)
    /** A remote was rejected; [why] gives the reason. */
    fun onRejected(remote: String, why: String) {}
}
