/*
 * A market tool call goes over HTTP to the local market stand-in (pointed at by the CodeFlying host
 * setting) through the app's CommandDispatcher, and its computed result comes back.
 */
package net.valremex.andee.market

import net.valremex.andee.config.Notebook
import net.valremex.andee.net.CommandDispatcher
import net.valremex.andee.stubs.MarketStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the market stub on a free port, points the codeflying_host setting at it before
 * MarketTools is built, and sends market.search and then market.call through CommandDispatcher.
 * The id of the first service the search finds goes into the call. The numbers 2, 3.5 and 4 come
 * back as 9.5.
 */
@RunWith(RobolectricTestRunner::class)
class MarketToolsTest {

    private val stub = MarketStub(0).start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = stub.stop()

    @Test
    fun searchThenCallReachTheMarketAndReturnItsResult() {
        app.getSharedPreferences("voice", 0).edit().putString("codeflying_host", stub.host).commit()
        val market = MarketTools(app)
        assertTrue(market.hasMethod("market.call"))
        val dispatcher = CommandDispatcher(Notebook.lifeTools(app), Notebook.gear(app), market = market)
        // The flags are inner, silent and untrusted, passed by name.
        fun run(method: String, p: JSONObject) = dispatcher.dispatch(method, p, inner = true, silent = false, untrusted = false)

        val found = run("market.search", JSONObject().put("query", "add numbers")) as JSONObject
        val id = found.getJSONArray("services").getJSONObject(0).getString("id")
        val res = run("market.call", JSONObject().put("service", id)
            .put("params", JSONObject().put("numbers", JSONArray(listOf(2, 3.5, 4))))) as JSONObject
        // 2 + 3.5 + 4 = 9.5, compared within 1e-9 because the result is a double.
        assertEquals(9.5, res.getDouble("result"), 1e-9)
    }
}
