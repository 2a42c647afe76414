/*
 * Offers the model two tools over the CodeFlying market (the host's /baas-api): market.search
 * finds services in the market by what they do, and market.call runs one of them with the given
 * parameters and hands its result back. The host is read from VoiceConfig on every call, so a
 * setting can point it at another machine.
 */
package net.valremex.andee.market

import android.content.Context
import java.util.concurrent.TimeUnit
import net.valremex.andee.BuildConfig
import net.valremex.andee.config.VoiceConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The market's tools for the brain. Tool names are their own methods, so [hasMethod] answers for
 * both, and [dispatch] runs them.
 */
class MarketTools(context: Context) {

    private val ctx = context.applicationContext

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The tools offered to the model. */
    fun tools(): JSONArray = TOOLS

    fun hasMethod(name: String): Boolean = name == SEARCH || name == CALL

    /**
     * Runs a market method on the calling thread (it blocks on the network). Failures throw with
     * text meant for the model.
     */
    fun dispatch(method: String, p: JSONObject): Any = when (method) {
        SEARCH -> {
            val query = p.optString("query").trim()
            if (query.isEmpty()) throw IllegalArgumentException("query is empty \u2014 say what the service should do")
            post("search", JSONObject().put("query", query).put("limit", p.optInt("limit", 8)))
        }
        CALL -> {
            val service = p.optString("service").trim()
            if (service.isEmpty()) throw IllegalArgumentException("service is empty \u2014 take its id from market.search")
            post("call", JSONObject().put("service", service)
                .put("params", p.optJSONObject("params") ?: JSONObject()))
        }
        else -> throw IllegalArgumentException("unknown method $method")
    }

    /** POSTs [body] to `<market>/<path>` and returns the JSON answer. */
    private fun post(path: String, body: JSONObject): JSONObject {
        val base = VoiceConfig.codeFlying(ctx)?.marketBaseUrl
            ?: throw IllegalStateException("No market host is set.")
        val req = Request.Builder().url("$base/$path")
            .post(body.toString().toRequestBody(JSON))
            .apply { if (BuildConfig.CODEFLYING_KEY.isNotBlank()) header("Authorization", "Bearer ${BuildConfig.CODEFLYING_KEY}") }
            .build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!r.isSuccessful) throw IllegalStateException(
                "The market answered ${r.code}: ${json?.optString("error")?.ifEmpty { null } ?: text.take(300)}")
            return json ?: throw IllegalStateException("The market sent something that is not JSON.")
        }
    }

    companion object {
        const val SEARCH = "market.search"
        const val CALL = "market.call"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private val TOOLS: JSONArray by lazy {
            JSONArray()
                .put(tool(SEARCH, "Find services in the market by what they do. Returns each service's id, " +
                    "what it does and the parameters it takes. Call it before market.call.",
                    JSONObject()
                        .put("query", JSONObject().put("type", "string").put("description", "What the service should do"))
                        .put("limit", JSONObject().put("type", "integer").put("description", "Most results to return (default 8)")),
                    listOf("query")))
                .put(tool(CALL, "Run one market service with its parameters and get its result.",
                    JSONObject()
                        .put("service", JSONObject().put("type", "string").put("description", "The service id from market.search"))
                        .put("params", JSONObject().put("type", "object").put("description", "The parameters the service takes")),
                    listOf("service")))
        }

        private fun tool(name: String, description: String, props: JSONObject, required: List<String>): JSONObject =
            JSONObject().put("name", name).put("method", name).put("description", description)
                .put("parameters", JSONObject().put("type", "object")
                    .put("properties", props).put("required", JSONArray(required)))
    }
}
