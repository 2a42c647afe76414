/*
 * Speech and GoogleTts against the local Google voice stand-in (stubs/TtsStub): a reply is split
 * into sentences, each is sent, its audio reaches onAudio and the AudioTrack, and onDone fires;
 * with the stand-in down, or silent, onError fires and reaches the user. Also the sentence rules
 * and the spoken exit phrase.
 */
package net.valremex.andee.tts

import android.media.AudioTrack
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.valremex.andee.config.VoiceSettings
import net.valremex.andee.stubs.TtsStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * The Robolectric application; pointAt saves voice settings into it and Speech.say reads them
     * from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private var stub: HttpServer? = null

    /** Records every callback; [ended] counts down on onDone or onError. */
    private class Recorder : TtsEngine.Listener {
        /**
         * A synchronized list, because the callbacks arrive on the engine's thread while the test
         * thread reads the list after ended opens.
         */
        val events = Collections.synchronizedList(ArrayList<String>())
        val audio = ByteArrayOutputStream()
        val firstAudio = CountDownLatch(1)
        val ended = CountDownLatch(1)
        /** Holds the engine's thread in its first onAudio until opened. */
        var gate = CountDownLatch(0)
        override fun onOpen(sampleRate: Int) { events += "open $sampleRate" }
        override fun onSentenceStart(sentence: String) { events += "start $sentence" }
        override fun onSentenceEnd(sentence: String) { events += "end $sentence" }
        /**
         * Bytes are written under the lock on audio before firstAudio opens, so a test that waits
         * on firstAudio sees them. With the default gate of CountDownLatch(0), await returns at
         * once and nothing is held.
         */
        override fun onAudio(pcm: ByteArray) { synchronized(audio) { audio.write(pcm) }; firstAudio.countDown(); gate.await() }
        override fun onDone() { events += "done"; ended.countDown() }
        override fun onError(message: String) { events += "error $message"; ended.countDown() }
    }

    /**
     * The base URL is loopback plus the given port with a /v1 path, so each test can aim Speech at
     * TtsStub's port or at a port where nothing listens.
     */
    private fun pointAt(port: Int) =
        VoiceSettings(googleBaseUrl = "http://127.0.0.1:$port/v1").save(app)

    /**
     * Port 0 lets the system choose a free port; the bound port is read back from the server
     * before the settings are saved.
     */
    @Before fun up() {
        stub = TtsStub.start(0)
        pointAt(stub!!.address.port)
    }

    /**
     * Speech.stop() runs before the server is stopped, so a reply that a test left unfinished (as
     * in exitPhraseStopsSpeaking) is stopped first.
     */
    @After fun down() {
        Speech.stop()
        stub?.stop(0)
    }

    @Test fun replyIsSpokenSentenceBySentence() {
        val played = ByteArrayOutputStream()
        // This listener receives the bytes written to any AudioTrack, so the test can compare what
        // was played with what onAudio received.
        val tap = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _ ->
            synchronized(played) { played.write(data) }
        }
        ShadowAudioTrack.addAudioDataListener(tap)
        val r = Recorder()
        Speech.say(app, "Hello there. 你好！", r)
        assertTrue(r.ended.await(10, TimeUnit.SECONDS))
        // addAudioDataListener is static on ShadowAudioTrack, so the listener is removed before
        // the next test can write audio.
        ShadowAudioTrack.removeAudioDataListener(tap)

        // open reports 24000 once, and then each sentence gets its own start and end pair in
        // order. The full-width ！ ends the second sentence just as the ASCII period ends the
        // first.
        assertEquals(listOf("open 24000", "start Hello there.", "end Hello there.",
            "start 你好！", "end 你好！", "done"), r.events)
        // The tone bytes for each sentence, joined in sentence order, must match byte for byte
        // both the onAudio stream and the AudioTrack writes.
        val expected = TtsStub.tone("Hello there.") + TtsStub.tone("你好！")
        assertTrue(expected.contentEquals(r.audio.toByteArray()))
        assertTrue(expected.contentEquals(played.toByteArray()))
    }

    @Test fun stubDownReachesTheUserAsAnError() {
        // The socket is closed as soon as its port is read, so nothing listens there and the
        // connection fails.
        val free = ServerSocket(0).use { it.localPort }
        pointAt(free)
        val r = Recorder()
        Speech.say(app, "Anyone there?", r)
        assertTrue(r.ended.await(10, TimeUnit.SECONDS))
        assertTrue(r.events.last().startsWith("error "))
        assertFalse("done" in r.events)
        // The toast is shown through the main looper, so the looper is idled before the latest
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not speak: "))
    }

    @Test fun silentFirstSentenceIsAnErrorNotDone() {
        val r = Recorder()
        Speech.say(app, "… Then words.", r)
        assertTrue(r.ended.await(10, TimeUnit.SECONDS))
        // The lone ellipsis counts as a sentence of its own. It yields no audio, so the reply
        // stops with an error right after its end, and "Then words." never starts.
        assertEquals(listOf("open 24000", "start …", "end …", "error Google TTS returned no audio"), r.events)
    }

    @Test fun exitPhraseStopsSpeaking() {
        // A gate of one holds the engine inside its first onAudio, so heard is called while the
        // first sentence is still playing.
        val r = Recorder().apply { gate = CountDownLatch(1) }
        Speech.say(app, "A first sentence. And another one after it.", r)
        assertTrue(r.firstAudio.await(10, TimeUnit.SECONDS))
        // The first phrase, with userInitiated = false, is not taken as the exit; the second, with
        // userInitiated left at its default, is.
        assertFalse(Speech.heard("Andee, exit", userInitiated = false))
        assertTrue(Speech.heard("Andee, take a break!"))
        r.gate.countDown()
        // After the gate opens, neither onDone nor onError arrives within a second, so the stop
        // ends the reply without either callback.
        assertFalse(r.ended.await(1, TimeUnit.SECONDS))
    }

    @Test fun sentencesSplitAtTerminatorsButNotInsideNumbers() {
        assertEquals(listOf("It weighs 3.5 kg.", "好的。", "真的？", "ok", "next line"),
            splitSentences("It weighs 3.5 kg. 好的。真的？ok\n next line  "))
        // Input that is only whitespace yields no sentences at all.
        assertEquals(emptyList<String>(), splitSentences(" \n "))
    }
}
