/*
 * Calls an OpenAI-style chat-completions endpoint over okhttp. complete posts the messages and the
 * tools (the host's tool entries, turned into function schemas) and returns the first choice as a
 * Reply: its text, its tool calls, any reasoning text and the token counts. A non-2xx answer
 * raises LlmHttpException with its status; an answer that is not an API answer (a redirect or an
 * HTML page) raises LlmMovedException.
 */
package net.valremex.andee.brain

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One model on one endpoint. [thinking] asks the model to think before answering, and a non-blank
 * [reasoningEffort] is passed on as the request's reasoning_effort.
 */
class LlmClient(
    private val baseUrl: String,
    private val apiKey: String,
    val model: String,
    private val thinking: Boolean,
    private val reasoningEffort: String,
) {
    /** One tool call the model asked for: its id, tool name and raw JSON arguments. */
    data class ToolCall(val id: String, val name: String, val arguments: String)

    /** The model's answer. [message] is the assistant message to put back into the history. */
    class Reply(
        val content: String,
        val toolCalls: List<ToolCall>,
        val reasoning: String,
        val promptTokens: Int,
        val completionTokens: Int,
        val message: JSONObject,
    )

    /**
     * Sends one request and blocks for the answer. [image] marks a request carrying a picture,
     * which gets a longer read timeout.
     */
    fun complete(messages: List<JSONObject>, tools: JSONArray, image: Boolean = false): Reply {
        val body = JSONObject().put("model", model).put("messages", JSONArray(messages))
        val functions = functions(tools)
        if (functions.length() > 0) body.put("tools", functions)
        // Sent only when asked for, since endpoints that do not know the field may refuse it.
        if (thinking) body.put("thinking", JSONObject().put("type", "enabled"))
        if (reasoningEffort.isNotBlank()) body.put("reasoning_effort", reasoningEffort)
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/chat/completions")
            .apply { if (apiKey.isNotEmpty()) header("Authorization", "Bearer $apiKey") }
            .post(body.toString().toRequestBody(JSON))
            .build()
        val client = if (image) HTTP.newBuilder().readTimeout(IMAGE_READ_S, TimeUnit.SECONDS).build() else HTTP
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code in 300..399) throw LlmMovedException(resp.code, resp.header("Location").orEmpty())
            if (!resp.isSuccessful) throw LlmHttpException(resp.code, text.take(300))
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: throw LlmMovedException(resp.code, resp.request.url.toString(), text.trim().take(80))
            return parse(json)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val IMAGE_READ_S = 120L
        private val HTTP = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()

        /** Host tool entries ({name, description, parameters, ...}) as OpenAI function tools. */
        fun functions(tools: JSONArray): JSONArray {
            val out = JSONArray()
            for (i in 0 until tools.length()) {
                val t = tools.optJSONObject(i) ?: continue
                // An entry already in function form passes as it is.
                if (t.has("function")) { out.put(t); continue }
                out.put(JSONObject().put("type", "function").put("function", JSONObject()
                    .put("name", t.optString("name"))
                    .put("description", t.optString("description"))
                    .put("parameters", t.optJSONObject("parameters") ?: JSONObject().put("type", "object"))))
            }
            return out
        }

        /** The first choice of a chat-completions answer; a missing choice reads as empty text. */
        fun parse(json: JSONObject): Reply {
            val msg = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: JSONObject()
            val calls = ArrayList<ToolCall>()
            val arr = msg.optJSONArray("tool_calls")
            if (arr != null) for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val f = c.optJSONObject("function") ?: continue
                calls += ToolCall(c.optString("id").ifEmpty { "call_$i" }, f.optString("name"), f.optString("arguments"))
            }
            val usage = json.optJSONObject("usage")
            val content = if (msg.isNull("content")) "" else msg.optString("content")
            val message = JSONObject().put("role", "assistant").put("content", content)
            if (calls.isNotEmpty()) message.put("tool_calls", JSONArray(calls.map {
                JSONObject().put("id", it.id).put("type", "function")
                    .put("function", JSONObject().put("name", it.name).put("arguments", it.arguments))
            }))
            return Reply(content, calls, msg.optString("reasoning_content"),
                usage?.optInt("prompt_tokens") ?: 0, usage?.optInt("completion_tokens") ?: 0, message)
        }
    }
}

/** The endpoint answered with HTTP [code]; [body] is the start of what it said. */
class LlmHttpException(val code: Int, val body: String = "") :
    java.io.IOException("HTTP $code" + (if (body.isNotBlank()) ": $body" else ""))
