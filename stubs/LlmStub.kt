/*
 * Stands in for the LLM service (an OpenAI-style chat-completions endpoint) used by brain.LlmClient:
 * a small HTTP server on 127.0.0.1 answering POST <any>/chat/completions from the request itself.
 * The last user line is split at ';'; in each part, the offered tool named first (as "note_people" or
 * "note.people") becomes one tool call, in turn, its arguments the JSON object written after the
 * name ({} when none). Once every such call has its result, or when none is asked for, the answer
 * is markdown built from the user's line and the tool results. A tool-less request whose system
 * prompt asks for ONLY a JSON object gets one built from its user message (see verdict). A request
 * without a bearer key is refused with 401. Start: main(arrayOf("<port>")), 0 = any free port.
 */
package net.valremex.andee.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class LlmStub(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> answer(ex) }
    }

    /** The port actually listened on. */
    val port: Int get() = server.address.port

    /** The value to store as the brain's base URL setting. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    fun start(): LlmStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(req: JSONObject): JSONObject {
        val messages = req.optJSONArray("messages") ?: JSONArray()
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val lastUser = all.indexOfLast { it.optString("role") == "user" }
        val line = all.getOrNull(lastUser)?.optString("content").orEmpty().replace(Regex("^\\[now [^]]*] "), "")
        val results = all.drop(lastUser + 1).filter { it.optString("role") == "tool" }.map { it.optString("content") }
        val tools = req.optJSONArray("tools") ?: JSONArray()
        val names = (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function").getString("name") }
        val asked = line.split(';').mapNotNull { part ->
            val name = names.mapNotNull { n -> Regex("\\b(${Regex.escape(n)}|${Regex.escape(n.replace('_', '.'))})\\b").find(part)?.let { it.range.first to n } }
                .minByOrNull { it.first }?.second
            name?.let { it to part.substringAfter('{', "").let { a -> if (a.isEmpty()) "{}" else "{" + a.substringBeforeLast('}') + "}" } }
        }
        val system = all.firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        val message = JSONObject().put("role", "assistant")
        if (names.isEmpty() && system.contains("ONLY a JSON object")) {
            message.put("content", verdict(system, all.getOrNull(lastUser)?.optString("content").orEmpty()).toString())
        } else if (results.size < asked.size) {
            val (name, args) = asked[results.size]
            message.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(JSONObject()
                .put("id", "call_${lastUser}_${results.size}").put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", args))))
        } else {
            message.put("content", buildString {
                append("## ").append(line.take(60).trim()).append('\n')
                if (results.isEmpty()) append("- **heard**: ").append(line.split(Regex("\\s+")).size).append(" words\n")
                asked.zip(results).forEach { (call, r) -> append("- **").append(call.first).append("**: ").append(r.take(300)).append('\n') }
            })
        }
        val words = all.sumOf { it.optString("content").split(Regex("\\s+")).size }
        return JSONObject().put("model", req.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)))
            .put("usage", JSONObject().put("prompt_tokens", words).put("completion_tokens", message.toString().length / 4))
    }

    /** The JSON object a tool-less ask wants, from what its user message holds. */
    private fun verdict(system: String, user: String): JSONObject {
        val lines = user.lines().filter { it.isNotBlank() }
        return when {
            // A heartbeat: work on the first due care listed ("- [id] kind · what — 1.0×"), else sleep.
            system.contains("\"care_id\"") -> lines.firstNotNullOfOrNull { Regex("^- \\[([^]]+)] (.*)").find(it) }
                ?.let { JSONObject().put("verdict", "work").put("care_id", it.groupValues[1]).put("why", "due: ${it.groupValues[2]}") }
                ?: JSONObject().put("verdict", "sleep").put("why", "no care is listed")
            // A muse: nudge the first loose item listed ("- id: when ..."), else hold.
            system.contains("\"nudge\"") -> lines.firstNotNullOfOrNull { Regex("^- (\\w+): when ").find(it) }
                ?.let { JSONObject().put("verdict", "nudge").put("id", it.groupValues[1]) }
                ?: JSONObject().put("verdict", "hold")
            // A topic fold: the conversation's first line gives the title.
            system.contains("\"title\"") -> JSONObject()
                .put("title", lines.firstOrNull().orEmpty().substringAfter(": ").split(Regex("\\s+")).take(6).joinToString(" "))
                .put("summary", "${lines.size} lines, from \"${lines.firstOrNull().orEmpty().take(60)}\" to \"${lines.lastOrNull().orEmpty().take(60)}\"")
            else -> JSONObject()
        }
    }

    private fun answer(ex: HttpExchange) {
        val (code, body) = when {
            ex.requestMethod != "POST" || !ex.requestURI.path.endsWith("/chat/completions") ->
                404 to JSONObject().put("error", JSONObject().put("message", "no such endpoint"))
            ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true ->
                401 to JSONObject().put("error", JSONObject().put("message", "no API key"))
            else -> try {
                200 to reply(JSONObject(ex.requestBody.readBytes().decodeToString()))
            } catch (e: Exception) {
                400 to JSONObject().put("error", JSONObject().put("message", "bad request: ${e.message}"))
            }
        }
        ex.sendJson(code, body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = LlmStub(args.firstOrNull()?.toIntOrNull() ?: 0).start()
            println("LLM stub at ${stub.baseUrl}")
        }
    }
}
