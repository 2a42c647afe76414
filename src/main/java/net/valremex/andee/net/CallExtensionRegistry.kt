/*
 * Tools added beside the built-in ones: each extension brings its schema (name, method,
 * description, parameters) and a handler. tools() lists the schemas for the model, hasMethod says
 * whether a method belongs here, and call runs it.
 */
package net.valremex.andee.net

import org.json.JSONArray
import org.json.JSONObject

class CallExtensionRegistry {
    private val schemas = LinkedHashMap<String, JSONObject>()
    private val handlers = HashMap<String, (JSONObject) -> Any>()

    /** Adds (or replaces) the extension whose schema names [schema]'s method. */
    @Synchronized
    fun register(schema: JSONObject, handler: (JSONObject) -> Any) {
        val method = schema.optString("method").ifEmpty { schema.getString("name") }
        schemas[method] = schema
        handlers[method] = handler
    }

    @Synchronized
    fun tools(): JSONArray = JSONArray().also { a -> schemas.values.forEach { a.put(it) } }

    @Synchronized
    fun hasMethod(method: String): Boolean = method in handlers

    fun call(method: String, params: JSONObject): Any {
        val h = synchronized(this) { handlers[method] } ?: throw IllegalArgumentException("unknown method $method")
        return h(params)
    }
}
