/*
 * Keys the core passes to BrainHost.text, with optional format arguments; the host resolves each
 * key to wording in its own locale.
 */
package net.valremex.andee.brain

/** 文案 key —— brain 内部用,不带 locale 信息。 */
enum class BrainText {
    NO_KEY,
    NO_KEY_CODEFLYING,
    NO_RESULT,
    REPEAT_STOP,
    MAX_STEPS,
    ERROR,
    /**
     * The ERROR keys split failures by HTTP status or cause, such as 429, 5xx, timeout or network.
     */
    ERROR_400,
    ERROR_402,
    ERROR_404,
    ERROR_MOVED,
    ERROR_429,
    ERROR_5XX,
    ERROR_AUTH,
    ERROR_TIMEOUT,
    ERROR_NETWORK,
    /**
     * NARRATE keys describe each kind of action as it runs, and NARRATE_DEFAULT covers the rest.
     */
    NARRATE_GET_SCREEN,
    NARRATE_SCREENSHOT,
    NARRATE_TAP,
    NARRATE_LONG_PRESS,
    NARRATE_SWIPE,
    NARRATE_TYPE,
    NARRATE_SUBMIT,
    NARRATE_WAIT,
    NARRATE_LAUNCH,
    NARRATE_SYSTEM,
    NARRATE_SHOW_HTML,
    NARRATE_PAGES,
    NARRATE_TOPICS,
    NARRATE_CAMERA,
    NARRATE_DOG,
    NARRATE_MARKET_SEARCH,
    NARRATE_MARKET_CALL,
    NARRATE_DEFAULT,
    REVIEW_NAME,
}
