/*
 * Parses a user-entered host into an endpoint whose HTTP and websocket URLs are rebuilt from host
 * and ssl on each read. Instances can only be created through parse, which strips a scheme, sets
 * ssl, drops trailing slashes, and rejects blank input or a host containing whitespace or a slash.
 */
package net.valremex.andee.config

/**
 * The single CodeFlying Cloud host serving the market API, the LLM gateway and the voice
 * websockets.
 *
 * [host] is scheme-less; [ssl] selects https/wss vs http/ws. Derived endpoints:
 *   - market  http(s)://<host>/baas-api
 *   - llm     http(s)://<host>/voice/llm
 *   - asr     ws(s)://<host>/voice/asr/bigmodel_async
 *   - tts     ws(s)://<host>/voice/tts/bidirection
 */
class CodeFlyingEndpoint private constructor(val host: String, val ssl: Boolean) {

    val baseUrl: String get() = "${if (ssl) "https" else "http"}://$host"
    val marketBaseUrl: String get() = "$baseUrl/baas-api"
    val llmBaseUrl: String get() = "$baseUrl/voice/llm"
    val asrEndpoint: String get() = "${if (ssl) "wss" else "ws"}://$host/voice/asr/bigmodel_async"
    val ttsEndpoint: String get() = "${if (ssl) "wss" else "ws"}://$host/voice/tts/bidirection"

    companion object {
        /**
         * Parses free-form input. Any leading scheme is stripped and picks [ssl] (https/wss
         * mean SSL, every other scheme means plain); without one, [sslDefault] applies.
         * Returns null when [input] is not a usable host.
         */
        fun parse(input: String?, sslDefault: Boolean): CodeFlyingEndpoint? {
            var s = input.orEmpty().trim()
            if (s.isEmpty()) return null
            var ssl = sslDefault
            // Only letters before "://" count as a scheme, so "localhost:8080" has no scheme and
            // keeps sslDefault.
            Regex("^([a-zA-Z]+)://").find(s)?.let { m ->
                val scheme = m.groupValues[1].lowercase()
                ssl = scheme in setOf("https", "wss")
                s = s.substring(m.range.last + 1)
            }
            s = s.trimEnd('/')
            if (s.isEmpty() || s.any { it.isWhitespace() || it == '/' }) return null
            return CodeFlyingEndpoint(s, ssl)
        }
    }
}
