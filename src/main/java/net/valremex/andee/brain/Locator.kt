/*
 * Sends a screenshot and a target description to a chat model, then turns its tagged reply into
 * Found, Absent or Failed. locate builds a single user message that holds the image as a PNG data
 * URL and the prompt. It calls the client and hands the reply text to parse. Health is tracked per
 * base-URL-and-model pair in two process-wide maps that all instances share. Failures raise a miss
 * count, any other result clears it, and withdrawal sets a flag that makes modelFor return null
 * for that pair.
 */
package net.valremex.andee.brain

import java.util.concurrent.ConcurrentHashMap

import net.valremex.andee.config.BrainConfig

import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks a vision model where a described interface element sits on a screenshot, answered as a
 * point in 0-1000 normalised coordinates, as absent, or as a failure.
 *
 * A model the endpoint rejects, or one that fails three times in a row, is withdrawn for the rest
 * of the run; the brain then aims by grid again.
 */
class Locator(
    cfg: BrainConfig,
    private val model: String,
    private val log: (error: Boolean, line: String) -> Unit = { _, _ -> },
) {
    // Half of the slot key, so it must stay equal to cfg.baseUrl for modelFor's lookup to match.
    private val key: String = cfg.baseUrl
    private val llm = LlmClient(cfg.baseUrl, cfg.apiKey, model, false, "low")

    sealed class Result {
        data class Found(val x: Int, val y: Int, val seen: String = "") : Result()
        object Absent : Result()
        data class Failed(val why: String) : Result()
    }

    fun locate(pngBase64: String, target: String): Result {
        val messages = listOf(
            JSONObject().put("role", "user").put(
                "content",
                JSONArray()
                    .put(
                        JSONObject().put("type", "image_url").put(
                            "image_url",
                            JSONObject().put("url", "data:image/png;base64,$pngBase64"),
                        ),
                    )
                    .put(JSONObject().put("type", "text").put("text", prompt(target))),
            ),
        )
        val reply = try {
            llm.complete(messages, JSONArray(), true)
        } catch (e: LlmHttpException) {
            // Codes meaning the model cannot serve this request withdraw it at once; any other
            // HTTP failure only counts as a miss.
            if (e.code in UNAVAILABLE) withdraw("HTTP ${e.code}") else failed("HTTP ${e.code}")
            // Every HTTP error becomes Failed, whether it withdrew the model or only counted a
            // miss.
            return Result.Failed("the locating model answered HTTP ${e.code}")
        } catch (t: Throwable) {
            // Network errors, timeouts and any other throwable count as a miss.
            failed(t.message ?: "no answer")
            return Result.Failed(t.message ?: "the locating call failed")
        }
        val raw = reply.content.trim()
        log(false, "locate \"${target.take(60)}\" → ${raw.take(80)} (tokens ${reply.promptTokens}/${reply.completionTokens})")
        val r = parse(raw)
        // Absent counts as a good answer and resets the streak, just as Found does; only Failed
        // adds to it.
        if (r is Result.Failed) failed(r.why) else misses.remove(slot)
        return r
    }

    // Marks this endpoint and model as unusable for every locator in the process.
    private fun withdraw(why: String) {
        unavailable[slot] = true
        log(
            true,
            "locator unavailable with $model ($why); tap_target is withdrawn for this run and the brain aims by grid again",
        )
    }

    // Counts consecutive misses; a success clears the count in locate.
    private fun failed(why: String) {
        log(true, "locate failed: $why")
        // The first miss stores 1 and later ones add 1, so the third Failed in a row yields 3 and
        // withdraws.
        val n = misses.merge(slot, 1) { a, b -> a + b }!!
        if (n >= MISSES) withdraw("$MISSES failures in a row")
    }

    // Instances with the same endpoint and model share one miss count and one withdrawal flag.
    private val slot: String get() = "$key|$model"

    companion object {
        const val DOUBAO = "doubao-seed-2-1-lite-260915"
        private val UNAVAILABLE = setOf(400, 401, 403, 404, 415, 422)
        private const val MISSES = 3
        /**
         * Lives in the companion so withdrawal outlasts the instance and reaches modelFor.
         */
        private val unavailable = ConcurrentHashMap<String, Boolean>()
        private val misses = ConcurrentHashMap<String, Int>()

        // The model first names what it sees, then answers with a point or <none/>.
        fun prompt(target: String): String =
            "这是一张屏幕截图。要找的界面元素：「${target.trim()}」。\n" +
                "先用一句话写出截图上最符合的那个元素实际显示的文字或图标（<seen>…</seen>），再判断它是不是要找的元素：" +
                "描述里提到的文字、颜色或图标在它身上都能对上，才算是。" +
                "是，就输出 <point>x y</point>（中心点，x、y 是相对图片宽高的 0-1000 归一化坐标）；" +
                "不是或截图里没有，就输出 <none/>。" +
                "不要把只是作用相近的东西当成它（比如不要把「关闭」当成「删除」）。"

        fun parse(raw: String): Result {
            // Keeps at most 60 characters of the seen text, or an empty string when the tag is
            // missing.
            val seen = Regex("<seen>(.*?)</seen>", RegexOption.DOT_MATCHES_ALL)
                .find(raw)?.groupValues?.get(1)?.trim()?.take(60) ?: ""
            // An answer may arrive as a box rather than a point: take its middle.
            val hasPoint = raw.contains("<point>") || raw.contains("<bbox>")
            if (!hasPoint && Regex("<none\\s*/?>", RegexOption.IGNORE_CASE).containsMatchIn(raw)) return Result.Absent
            // Accepts forms such as "<point>500 300</point>", "<point>500,300</point>" and
            // "<point>(500, 300)</point>", each with one to four digits.
            Regex("""<point>\s*\(?\s*(\d{1,4})\s*[, ]\s*(\d{1,4})\s*\)?\s*</point>""").find(raw)?.let {
                return found(it.groupValues[1].toInt(), it.groupValues[2].toInt(), raw, seen)
            }
            Regex("""<bbox>\s*(\d{1,4})[ ,]+(\d{1,4})[ ,]+(\d{1,4})[ ,]+(\d{1,4})\s*</bbox>""").find(raw)?.let { m ->
                val x = m.groupValues[1].toInt();val y = m.groupValues[2].toInt()
                val x2 = m.groupValues[3].toInt();val y2 = m.groupValues[4].toInt()
                // Integer midpoint. A box of 100 200 300 400 gives (200, 300).
                return found((x + x2) / 2, (y + y2) / 2, raw, seen)
            }
            // Replies with no usable tag become Failed, which locate counts as a miss.
            return Result.Failed("the locating model did not answer with a point: ${raw.take(60)}")
        }

        /**
         * Four-digit values pass the regexes, so a coordinate such as 1200 ends up here as Failed.
         */
        private fun found(x: Int, y: Int, raw: String, seen: String): Result =
            if (x in 0..1000 && y in 0..1000) Result.Found(x, y, seen) else Result.Failed("point outside 0-1000: ${raw.take(40)}")

        /**
         * Returns null when there is no API key, when the chosen name is blank, or when that pair
         * was withdrawn. A trimmed override is used first, and cfg.model otherwise.
         */
        fun modelFor(cfg: BrainConfig, override: String): String? {
            if (cfg.apiKey.isEmpty()) return null
            val m = override.trim().ifEmpty { cfg.model }
            return m.ifBlank { null }?.takeIf {
                unavailable[cfg.baseUrl + "|" + it] != true
            }
        }
    }
}
