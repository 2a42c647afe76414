/*
 * Turns text into streamed PCM audio through the Gemini streamGenerateContent endpoint and reports
 * the audio to a TtsEngine.Listener. push appends to a locked buffer. finish copies that buffer
 * and queues synthesis on one daemon thread, which also runs open's onOpen, so the callbacks
 * arrive in the order they were submitted. synth sends one blocking request per sentence and
 * decodes base64 inlineData from each "data:" line into PCM chunks. cancel sets a volatile flag
 * that is checked between lines and sentences, and it aborts the request in flight.
 */
package net.valremex.andee.tts

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import net.valremex.andee.config.VoiceSettings
import net.valremex.andee.util.Log
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams speech from the Gemini TTS model over server-sent events. Text is
 * collected until [finish], then synthesised one sentence per request on a
 * single I/O thread.
 */
class GoogleTts(
    private val config: VoiceSettings,
    private val listener: TtsEngine.Listener,
) : TtsEngine {

    /**
     * With a single worker, a queued onOpen runs before later synthesis and sentences play in
     * order. The daemon flag keeps this thread from holding the process open.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GoogleTts").apply { isDaemon = true }
    }
    /**
     * The 60-second read timeout applies to each wait for more of the streamed body, not to the
     * whole response.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the request in flight so that cancel, called from another thread, can unblock the
     * reader.
     */
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false
    /**
     * This flag is never reset, so at most one response line is logged for the life of this
     * instance.
     */
    @Volatile private var firstChunkLogged = false

    /**
     * Guarded by this object's monitor, because push and finish may be called from threads other
     * than io.
     */
    private val text = StringBuilder()

    override fun open() {
        io.execute {
            if (cancelled) return@execute
            listener.onOpen(SAMPLE_RATE)
        }
    }

    override fun push(text: String) {
        synchronized(this) { this.text.append(text) }
    }

    override fun finish() {
        // The copy is taken on the caller's thread, so text pushed after this call is not part of
        // this synthesis. The buffer is not cleared.
        val pending = synchronized(this) { text.toString() }
        io.execute {
            runCatching { synth(pending) }.onFailure {
                // Once cancelled, failures such as the exception from an aborted read are dropped
                // without calling onError.
                if (!cancelled) {
                    Log.e(TAG, "synth failed", it)
                    listener.onError(it.message ?: "tts failed")
                }
            }
        }
    }

    override fun cancel() {
        cancelled = true
        // The flag stops loops at their next check. Cancelling the call interrupts a blocked
        // readLine.
        runCatching { call?.cancel() }
    }

    private fun synth(pending: String) {
        if (cancelled) return
        val sentences = splitSentences(pending)
        if (sentences.isEmpty()) {
            listener.onDone()
            return
        }
        // Reset per synthesis so that checkRate logs at most once per finish.
        rateChecked = false
        // Only a silent first sentence is reported as an error.
        var spoke = false
        for ((index, sentence) in sentences.withIndex()) {
            if (cancelled) return
            listener.onSentenceStart(sentence)
            val audible = request(sentence)
            listener.onSentenceEnd(sentence)
            if (cancelled) return
            spoke = spoke || audible
            // Example: if sentence 0 yields no audio, onError fires and onDone never does. A
            // silent sentence 2 is passed over, and the loop goes on.
            if (index == 0 && !audible) {
                listener.onError("Google TTS returned no audio")
                return
            }
        }
        if (cancelled) return
        listener.onDone()
    }

    /** @return whether any audio came back */
    private fun request(sentence: String): Boolean {
        // Trailing slashes are trimmed so that a base ending in "/" does not give "//publishers".
        // The key is sent in the query string.
        val url = config.googleBaseUrl.trimEnd('/') +
            "/publishers/google/models/${config.googleTtsModel}:streamGenerateContent" +
            "?alt=sse&key=${config.googleApiKey}"
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json; charset=utf-8")
            .post(body(sentence).toString().toRequestBody(JSON))
            .build()
        val c = http.newCall(request)
        call = c
        var audible = false
        try {
            // A non-2xx status becomes an IOException carrying the server's message. finish
            // catches it and reports it through onError.
            c.execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    throw IOException("TTS HTTP ${response.code}: ${detail(body)}")
                }
                val source = response.body
                    ?: throw IOException("TTS returned an empty body")
                BufferedReader(InputStreamReader(source.byteStream(), Charsets.UTF_8)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (cancelled) break
                        if (!firstChunkLogged && line.isNotBlank()) {
                            firstChunkLogged = true
                            Log.i(TAG, "first line of response: ${line.take(800)}")
                        }
                        // Only SSE "data:" fields carry payloads. For "data: {...}", substring(5)
                        // and trim leave "{...}". Empty payloads and "[DONE]" are skipped.
                        if (!line.startsWith("data:")) continue
                        val data = line.substring(5).trim()
                        if (data.isEmpty() || data == "[DONE]") continue
                        // A chunk that will not parse is logged and skipped, so one bad line does
                        // not end the sentence.
                        val chunk = runCatching { JSONObject(data) }.getOrNull()
                        if (chunk == null) {
                            Log.w(TAG, "unparseable chunk: ${data.take(200)}")
                            continue
                        }
                        for (pcm in audioOf(chunk)) {
                            audible = true
                            listener.onAudio(pcm)
                        }
                    }
                }
            }
        } finally {
            // Cleared even on failure, so a later cancel does not touch a finished call.
            call = null
        }
        return audible
    }

    private fun audioOf(chunk: JSONObject): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        // Reads candidates[0].content.parts. If any level is missing, the result is an empty list.
        val parts = chunk.optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts") ?: return out
        for (i in 0 until parts.length()) {
            val inline = parts.optJSONObject(i)?.optJSONObject("inlineData") ?: continue
            val data = inline.optString("data")
            if (data.isBlank()) continue
            checkRate(inline.optString("mimeType"))
            // The MIME decoder accepts line breaks inside the base64. A part that fails to decode,
            // or decodes to nothing, is dropped.
            val pcm = runCatching { Base64.getMimeDecoder().decode(data) }.getOrNull()
            if (pcm != null && pcm.isNotEmpty()) out.add(pcm)
        }
        return out
    }

    @Volatile private var rateChecked = false

    /** Logs once per synthesis if the sample rate in the MIME type differs
     *  from the rate the player was opened with. */
    private fun checkRate(mime: String) {
        if (rateChecked || mime.isBlank()) return
        rateChecked = true
        // rateChecked is set before parsing. A MIME type without "rate=" therefore ends checking
        // for the rest of this synthesis, while "rate=16000" is logged as a mismatch with 24000.
        val rate = Regex("rate=(\\d+)").find(mime)?.groupValues?.get(1)?.toIntOrNull() ?: return
        if (rate != SAMPLE_RATE) {
            Log.e(TAG, "Gemini TTS returned ${rate}Hz but the player was opened at ${SAMPLE_RATE}Hz ($mime)")
        }
    }

    private fun body(sentence: String): JSONObject {
        val voice = JSONObject().put("voiceName", voiceFor(config.ttsSpeaker))
        val speech = JSONObject().put("voiceConfig", JSONObject().put("prebuiltVoiceConfig", voice))
        // languageCode is sent only when configured. Otherwise the request leaves the language to
        // the model.
        if (!config.googleLanguage.isNullOrBlank()) {
            speech.put("languageCode", config.googleLanguage)
        }
        return JSONObject()
            .put(
                "contents",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("parts", JSONArray().put(JSONObject().put("text", sentence)))
                )
            )
            .put(
                "generationConfig",
                JSONObject()
                    .put("responseModalities", JSONArray().put("AUDIO"))
                    .put("speechConfig", speech)
            )
    }

    /**
     * Prefers error.message from a JSON error body. A body that is not JSON, or has no message,
     * falls back to its first 400 characters.
     */
    private fun detail(body: String): String {
        val message = runCatching {
            JSONObject(body).optJSONObject("error")?.optString("message")
        }.getOrNull().orEmpty()
        return message.ifBlank { body.take(400) }
    }

    companion object {
        private const val TAG = "GoogleTts"

        /**
         * Passed to onOpen as the fixed playback rate. A different rate in the response is only
         * logged, never converted.
         */
        private const val SAMPLE_RATE = 24000

        private val JSON = "application/json; charset=utf-8".toMediaType()

        const val DEFAULT_VOICE = "Kore"

        /**
         * Maps the configured speaker id onto a Gemini prebuilt voice,
         * falling back to [DEFAULT_VOICE].
         */
        fun voiceFor(speaker: String): String = VOICE_MAP[speaker] ?: DEFAULT_VOICE

        /**
         * Speaker ids not listed here get DEFAULT_VOICE through voiceFor.
         */
        private val VOICE_MAP = mapOf(
            "zh_female_vv_uranus_bigtts" to "Leda",
            "zh_male_zhubajie_uranus_bigtts" to "Algenib",
            "zh_male_lubanqihao_uranus_bigtts" to "Fenrir",
            "zh_female_peiqi_uranus_bigtts" to "Zephyr",
            "zh_male_xionger_uranus_bigtts" to "Sulafat",
            "zh_female_roumeinvyou_uranus_bigtts" to "Kore",
        )
    }
}
