/*
 * The speech-synthesis contract: an engine is opened, fed text with push, told to speak it with
 * finish, and stopped with cancel; it reports to a Listener the sample rate to open playback at,
 * each sentence as it starts and ends, PCM chunks, completion and errors. splitSentences cuts a
 * reply into the sentences an engine sends one at a time.
 */
package net.valremex.andee.tts

interface TtsEngine {
    fun open()
    fun push(text: String)
    fun finish()
    fun cancel()

    interface Listener {
        /** Playback should open at [sampleRate] Hz, 16-bit mono PCM. */
        fun onOpen(sampleRate: Int)
        fun onSentenceStart(sentence: String)
        fun onSentenceEnd(sentence: String)
        fun onAudio(pcm: ByteArray)
        fun onDone()
        fun onError(message: String)
    }
}

/**
 * A sentence ends after ".", "!", "?" or "…" followed by white space or the end, after a CJK
 * terminator ("。", "！", "？", "；") wherever it stands, and at a line break. Pieces are trimmed
 * and blank ones dropped, so "Hi. 你好！ok" gives ["Hi.", "你好！", "ok"] and "3.5 kg." stays whole.
 */
fun splitSentences(text: String): List<String> =
    text.split(Regex("(?<=[.!?…])(?=\\s)|(?<=[。！？；])|\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
