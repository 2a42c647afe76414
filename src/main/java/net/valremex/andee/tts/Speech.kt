/*
 * Speaks the assistant's replies: say builds a GoogleTts from the stored VoiceSettings with a
 * Player as its listener, cancels whatever was still speaking, and pushes the whole reply. The
 * Player opens an AudioTrack at the rate onOpen gives, writes each PCM chunk to it, lets it play
 * out on onDone, and shows an error to the user as a toast. Every callback is also passed on to
 * the optional listener given to say. heard stops the speech when a transcript is an exit phrase.
 */
package net.valremex.andee.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import net.valremex.andee.R
import net.valremex.andee.asr.VoiceExitCommand
import net.valremex.andee.config.VoiceSettings
import net.valremex.andee.util.Log

object Speech {
    private const val TAG = "Speech"

    @Volatile private var current: TtsEngine? = null

    /** The track last opened; released when the next one opens or on stop. */
    private var track: AudioTrack? = null

    /** Speaks [text] aloud, cancelling anything still being spoken. */
    fun say(context: Context, text: String, listener: TtsEngine.Listener? = null): TtsEngine {
        val app = context.applicationContext
        val engine = GoogleTts(VoiceSettings.load(app), Player(app, listener))
        synchronized(this) {
            current?.cancel()
            current = engine
        }
        engine.open()
        engine.push(text)
        engine.finish()
        return engine
    }

    fun stop() {
        synchronized(this) {
            current?.cancel()
            current = null
            track?.let { runCatching { it.pause(); it.flush(); it.release() } }
            track = null
        }
    }

    /**
     * Stops speaking when [text] is one of the exit phrases. Returns whether it was, so the
     * caller can end voice mode too.
     */
    fun heard(text: String, userInitiated: Boolean = true): Boolean {
        if (!VoiceExitCommand.matches(text, userInitiated)) return false
        stop()
        return true
    }

    private class Player(
        private val context: Context,
        private val next: TtsEngine.Listener?,
    ) : TtsEngine.Listener {
        @Volatile private var out: AudioTrack? = null

        override fun onOpen(sampleRate: Int) {
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(sampleRate))
                .build()
            synchronized(Speech) {
                track?.let { runCatching { it.release() } }
                track = t
            }
            out = t
            t.play()
            next?.onOpen(sampleRate)
        }

        override fun onSentenceStart(sentence: String) { next?.onSentenceStart(sentence) }

        override fun onSentenceEnd(sentence: String) { next?.onSentenceEnd(sentence) }

        override fun onAudio(pcm: ByteArray) {
            // A blocking write on the engine's thread, so chunks play in the order they came.
            out?.write(pcm, 0, pcm.size)
            next?.onAudio(pcm)
        }

        /** In stream mode stop() plays out what was written before it stops. */
        override fun onDone() {
            out?.let { runCatching { it.stop() } }
            next?.onDone()
        }

        override fun onError(message: String) {
            out?.let { runCatching { it.pause(); it.flush() } }
            Log.w(TAG, "speech failed: $message")
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, context.getString(R.string.tts_failed, message), Toast.LENGTH_LONG).show()
            }
            next?.onError(message)
        }
    }
}
