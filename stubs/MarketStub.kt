/*
 * Stands in for the CodeFlying market API (<host>/baas-api) used by market.MarketTools: a small
 * HTTP server on 127.0.0.1 with POST /baas-api/search (finds services whose id or description
 * shares words with the query) and POST /baas-api/call (runs a service on the given params and
 * returns what it computed). Start: main(arrayOf("<port>")), 0 = any free port.
 */
package net.valremex.andee.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class MarketStub(port: Int = 0) {

    private class Service(val id: String, val description: String, val params: JSONObject,
                          val run: (JSONObject) -> Any)

    private val services = listOf(
        Service("math.sum", "Add up a list of numbers and return the total",
            JSONObject().put("numbers", "array of numbers")) { p ->
            val a = p.optJSONArray("numbers") ?: JSONArray()
            (0 until a.length()).sumOf { a.getDouble(it) }
        },
        Service("text.word_count", "Count the words in a text",
            JSONObject().put("text", "string")) { p ->
            p.optString("text").split(Regex("\\s+")).count { it.isNotEmpty() }
        },
        Service("units.celsius_to_fahrenheit", "Convert a temperature from Celsius to Fahrenheit",
            JSONObject().put("celsius", "number")) { p ->
            p.getDouble("celsius") * 9 / 5 + 32
        },
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/baas-api/search") { ex -> answer(ex) { search(it) } }
        createContext("/baas-api/call") { ex -> answer(ex) { call(it) } }
    }

    /** The port actually listened on. */
    val port: Int get() = server.address.port

    /** The value to store as the CodeFlying host setting. */
    val host: String get() = "http://127.0.0.1:$port"

    fun start(): MarketStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 1 }.toSet()

    private fun search(req: JSONObject): JSONObject {
        val q = words(req.optString("query"))
        val hits = services.map { it to (words(it.id + " " + it.description) intersect q).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }
            .take(req.optInt("limit", 8).coerceAtLeast(1))
        return JSONObject().put("services", JSONArray(hits.map { (s, _) ->
            JSONObject().put("id", s.id).put("description", s.description).put("params", s.params)
        }))
    }

    private fun call(req: JSONObject): Pair<Int, JSONObject> {
        val s = services.firstOrNull { it.id == req.optString("service") }
            ?: return 404 to JSONObject().put("error", "no service ${req.optString("service")}")
        return try {
            200 to JSONObject().put("service", s.id).put("result", s.run(req.optJSONObject("params") ?: JSONObject()))
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad params for ${s.id}: ${e.message}")
        }
    }

    private fun answer(ex: HttpExchange, work: (JSONObject) -> Any) {
        val (code, body) = try {
            if (ex.requestMethod != "POST") 405 to JSONObject().put("error", "POST only")
            else {
                @Suppress("UNCHECKED_CAST")
                when (val r = work(JSONObject(ex.requestBody.readBytes().decodeToString()))) {
                    is Pair<*, *> -> r as Pair<Int, JSONObject>
                    else -> 200 to r as JSONObject
                }
            }
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad request: ${e.message}")
        }
        ex.sendJson(code, body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = MarketStub(args.firstOrNull()?.toIntOrNull() ?: 0).start()
            println("market stub at ${stub.host}/baas-api")
        }
    }
}

/** Sends [body] as the JSON answer to [this] exchange, with status [code]; LlmStub answers through it too. */
internal fun HttpExchange.sendJson(code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
