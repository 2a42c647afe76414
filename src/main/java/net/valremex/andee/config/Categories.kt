/*
 * Assigns a market category to an app by keyword matching on its id and label, and decides which
 * categories show by default. guess tests the word lists in a fixed priority, so text hitting
 * several lists lands in the first one that matches.
 */
package net.valremex.andee.config

/** 市场分类：静态枚举 + 本地 id 关键词名单。识别不到就进 other。 */
object Categories {
    const val FINANCE = "finance"
    const val HEALTH = "health"
    const val DATING = "dating"
    const val ADULT = "adult"
    const val OTHER = "other"
    val ALL = listOf(ADULT, FINANCE, HEALTH, DATING, OTHER)

    /** 默认可见性：成人整类默认隐藏，其它全显示（含 other）。 */
    fun defaultShown(category: String): Boolean = category != ADULT

    private val ADULT_WORDS = listOf(
        "porn", "xvideos", "xnxx", "pornhub", "xhamster", "redtube", "youporn",
        "onlyfans", "fansly", "hentai", "nsfw", "erotic", "adult video", "r18",
        "18+", "成人", "色情", "情色", "涩", "裸聊", "约炮", "av ", "草榴", "樱桃", "成人视频"
    )
    private val DATING_WORDS = listOf(
        "tinder", "bumble", "hinge", "grindr", "okcupid", "soul", "探探", "陌陌",
        "momo", "交友", "相亲", "世纪佳缘", "珍爱"
    )
    private val FINANCE_WORDS = listOf(
        "alipay", "支付宝", "wechat pay", "bank", "银行", "stock", "股票",
        "炒股", "同花顺", "东方财富", "robinhood", "coinbase", "binance",
        "币安", "fund", "基金", "证券", "securities", "paypal", "venmo",
        "wallet", "钱包", "理财", "招商", "工商", "建设银行", "云闪付"
    )
    private val HEALTH_WORDS = listOf(
        "health", "健康", "medical", "医院", "挂号", "doctor", "丁香", "平安好医生",
        "period", "月经", "pregnan", "孕", "fitness", "mental", "therapy"
    )

    /**
     * 粗猜：id + label 小写子串命中即归类，adult → dating → finance → health → other。
     */
    fun guess(id: String, label: String): String {
        // Id and label are joined with a space and lowercased, and the Latin list entries are
        // already lowercase, so Latin matching ignores case. Entries are plain substrings, so
        // short ones such as 孕 can also match inside longer words.
        val hay = "$id $label".lowercase()
        fun has(words: List<String>) = words.any { hay.contains(it) }
        // Example: id "com.bank.soul" with an empty label hits soul in the dating list before bank
        // in the finance list, so it returns dating.
        return when {
            has(ADULT_WORDS) -> ADULT
            has(DATING_WORDS) -> DATING
            has(FINANCE_WORDS) -> FINANCE
            has(HEALTH_WORDS) -> HEALTH
            else -> OTHER
        }
    }
}
