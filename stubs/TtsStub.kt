/*
 * Stands in for the Google voice (Gemini TTS) streamGenerateContent endpoint that tts.GoogleTts
 * calls. It listens on 127.0.0.1, takes POST .../models/<model>:streamGenerateContent?alt=sse, reads
 * the text of contents[0].parts[0] and answers with server-sent "data:" lines whose inlineData is
 * base64 16-bit mono PCM at 24 kHz: a tone of 60 ms per character (pitch from the text), cut into
 * 100 ms chunks. Text without letters or digits gets a chunk with no audio; a body without text
 * gets HTTP 400 with a Google-style error. Start: main(arrayOf("<port>")), 0 = any free port.
 */
package net.valremex.andee.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.sin

object TtsStub {
    const val SAMPLE_RATE = 24000
    private const val MS_PER_CHAR = 60
    private const val CHUNK_SAMPLES = SAMPLE_RATE / 10

    /** Starts the server on 127.0.0.1:[port]; its address gives the port chosen for 0. */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return server
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod != "POST" || !path.endsWith(":streamGenerateContent")) {
            return error(ex, 404, "no such method: ${ex.requestMethod} $path")
        }
        val text = runCatching {
            JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                .getJSONArray("contents").getJSONObject(0)
                .getJSONArray("parts").getJSONObject(0).getString("text")
        }.getOrNull() ?: return error(ex, 400, "request has no contents[0].parts[0].text")
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val pcm = tone(text)
        if (pcm.isEmpty()) out.write(event(JSONArray()))
        var at = 0
        while (at < pcm.size) {
            val end = minOf(pcm.size, at + CHUNK_SAMPLES * 2)
            val part = JSONObject().put("inlineData", JSONObject()
                .put("mimeType", "audio/L16;codec=pcm;rate=$SAMPLE_RATE")
                .put("data", Base64.getEncoder().encodeToString(pcm.copyOfRange(at, end))))
            out.write(event(JSONArray().put(part)))
            out.flush()
            at = end
        }
    }

    private fun event(parts: JSONArray): ByteArray {
        val chunk = JSONObject().put("candidates", JSONArray().put(JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", parts))))
        return "data: $chunk\r\n\r\n".toByteArray(Charsets.UTF_8)
    }

    /** Little-endian 16-bit samples; only letters and digits count towards the length. */
    fun tone(text: String): ByteArray {
        val chars = text.count { it.isLetterOrDigit() }
        val samples = chars * MS_PER_CHAR * SAMPLE_RATE / 1000
        val freq = 220.0 + Math.floorMod(text.hashCode(), 440)
        val buf = ByteArrayOutputStream(samples * 2)
        for (i in 0 until samples) {
            val v = (sin(2 * PI * freq * i / SAMPLE_RATE) * 8000).toInt()
            buf.write(v and 0xff)
            buf.write((v shr 8) and 0xff)
        }
        return buf.toByteArray()
    }

    private fun error(ex: HttpExchange, code: Int, message: String) {
        val body = JSONObject().put("error", JSONObject().put("code", code).put("message", message))
            .toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

/** Runs the stand-in on the port in args[0] (default 0) and prints its base URL. */
fun main(args: Array<String>) {
    val server = TtsStub.start(args.firstOrNull()?.toInt() ?: 0)
    println("TtsStub: http://127.0.0.1:${server.address.port}/v1")
}
