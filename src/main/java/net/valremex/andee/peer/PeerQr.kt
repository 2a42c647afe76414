/*
 * Turns a pairing invite into one line of text and back. encode puts six URL-encoded key=value
 * fields after a fixed prefix. decode checks the prefix and rebuilds the invite only when every
 * required field is present and well formed.
 */
package net.valremex.andee.peer

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The contents of the pairing QR: everything needed to connect plus the
 * short code that proves possession of the QR.
 */
object PeerQr {
    private const val PREFIX = "andee-pair:1?"

    data class Invite(
        val host: String, val port: Int,
        val id: String, val name: String,
        val fingerprint: String, val code: String,
    )

    /**
     * Values are URL-encoded so that an '&' or '=' inside a host or name cannot break decode's
     * split. The port travels as text, so 8443 becomes "8443".
     */
    fun encode(i: Invite): String = PREFIX + listOf(
        "h" to i.host,
        "p" to i.port.toString(),
        "id" to i.id,
        "n" to i.name,
        "fp" to i.fingerprint,
        "c" to i.code,
    ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

    fun decode(raw: String): Invite? {
        val s = raw.trim()
        if (!s.startsWith(PREFIX)) return null
        // A piece with no '=' or an empty key is dropped. A value that fails to URL-decode becomes
        // null, and for a repeated key toMap keeps the last value.
        val m = s.removePrefix(PREFIX).split('&').mapNotNull {
            val i = it.indexOf('=')
            if (i <= 0) null else it.substring(0, i) to
                runCatching { URLDecoder.decode(it.substring(i + 1), "UTF-8") }.getOrNull()
        }.toMap()
        // One missing or invalid required field makes the whole result null. The port must lie in
        // 1..65535 and the code must be exactly six digits, so "012345" passes and "12345" fails.
        // A missing name becomes "".
        return Invite(
            host = m["h"]?.takeIf { it.isNotBlank() } ?: return null,
            port = m["p"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null,
            id = m["id"]?.takeIf { it.isNotBlank() } ?: return null,
            name = m["n"] ?: "",
            fingerprint = m["fp"]?.takeIf { it.isNotBlank() } ?: return null,
            code = m["c"]?.takeIf { it.length == 6 && it.all(Char::isDigit) } ?: return null,
        )
    }
}
