/*
 * Lists the pet's poses, each naming its sprite file and optionally a pose to show when that art
 * is missing. Every fallback points at an earlier pose that has no fallback itself, so one step
 * always reaches a base pose.
 */
package net.valremex.andee.pet

/**
 * The pet poses; [file] names the sprite used for each pose.
 */
enum class PetPose(
    val file: String,
    /** When this pose has no art, show this one instead. */
    val fallback: PetPose? = null,
) {
    IDLE("idle"),          // 平静
    HAPPY("happy"),        // 开心
    AIR("air"),            // 上空
    ANGRY("angry"),        // 不爽
    SAD("sad"),            // 伤心
    SLEEPY("sleepy"),      // 露头
    THINK("think"),        // 思考
    TEA("tea"),            // 下午茶
    HOTPOT("hotpot"),      // 涮涮锅
    LISTEN("listen", THINK), // 倾听
    SPEAK("speak", HAPPY), // 说话
    SEARCH("search", THINK), // 搜索
    HOLDING("holding"),    // 托手
    CURIOUS("curious", THINK),   // 好奇
    ANXIOUS("anxious", SAD),     // 担心
    WINK("wink", HAPPY),         // 俏皮
    CELEBRATE("celebrate", HAPPY), // 欢呼
    PROTECT("protect", THINK),   // 警惕
    SLEEP("sleep", SLEEPY),      // 睡觉
    PEEK("peek", IDLE),          // 偷看
}
