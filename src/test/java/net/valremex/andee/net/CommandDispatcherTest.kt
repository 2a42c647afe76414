/*
 * Tool calls through the real dispatcher: a note.* call reaching LifeTools with the turn's source, an unknown method,
 * and the turn guards limiting an untrusted call, plus the schema names mapping back to methods.
 */
package net.valremex.andee.net

import net.valremex.andee.brain.Source
import net.valremex.andee.config.FileNotebookStore
import net.valremex.andee.config.Gear
import net.valremex.andee.config.LifeTools
import net.valremex.andee.config.NotebookBook
import net.valremex.andee.config.People
import net.valremex.andee.config.Selfhood
import net.valremex.andee.config.Tasks
import net.valremex.andee.wiki.LocalWikiStore
import net.valremex.andee.wiki.WikiBook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs tool calls through a CommandDispatcher built over a NotebookBook backed by a file in a
 * TemporaryFolder. Around it sit LifeTools with Selfhood, People, a WikiBook with one "local"
 * store, Tasks and Gear. Each call to dispatcher() makes new files, so each test starts empty. The
 * tests pass the inner, silent and untrusted flags by position in some calls and by name in
 * others.
 */
@RunWith(RobolectricTestRunner::class)
class CommandDispatcherTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun dispatcher(): CommandDispatcher {
        val book = NotebookBook(FileNotebookStore(tmp.newFile("notebook")))
        val life = LifeTools(Selfhood(book), People(book),
            WikiBook(book, mapOf("local" to LocalWikiStore(tmp.newFolder("wiki")))), tasks = Tasks(book))
        return CommandDispatcher(life, Gear(book))
    }

    @Test fun noteCallsReachLifeTools() {
        val d = dispatcher()
        // methodOf maps a schema name to its dotted method and returns null when there is none,
        // hence the !!.
        val method = ToolSchemas.methodOf("note_task")!!
        val opened = d.dispatch(method, JSONObject().put("action", "open").put("what", "buy milk"),
            inner = true, silent = false, untrusted = false, source = Source(kind = "friend", sender = "Bob")) as JSONObject
        assertTrue(opened.toString(), opened.getBoolean("opened"))
        val got = d.dispatch(method, JSONObject().put("action", "get").put("id", opened.getString("id")),
            inner = true, silent = false, untrusted = false).toString()
        // The get call passes no source, yet the task still shows "friend Bob", so the source
        // given at open is stored with the task.
        assertTrue(got, got.contains("buy milk") && got.contains("friend Bob"))
    }

    @Test fun unknownMethodIsRefused() {
        val e = runCatching { dispatcher().dispatch("note.nothing", JSONObject(), true, false, false) }
            .exceptionOrNull()
        assertTrue(e is IllegalArgumentException)
        // The refusal is an IllegalArgumentException whose message names the method.
        assertEquals("unknown method note.nothing", e!!.message)
    }

    @Test fun untrustedTurnCannotWriteWhoYouAreNorForgeTheFlag() {
        val d = dispatcher()
        val e = runCatching {
            // The last flag marks the turn untrusted, and an upsert of a person then throws
            // IllegalStateException.
            d.dispatch("note.person", JSONObject().put("action", "upsert").put("name", "Ann"), true, false, true)
        }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
        // A model cannot pass _untrusted=false itself: the dispatcher sets it from the turn.
        val t = d.dispatch("note.task", JSONObject().put("action", "open").put("what", "x"),
            true, false, false) as JSONObject
        // The drop is sent on an untrusted turn with _untrusted set to false in its params. It
        // comes back with ok false, so the flag in the params does not override the turn's.
        val drop = d.dispatch("note.task", JSONObject().put("action", "drop").put("id", t.getString("id"))
            .put("why", "no").put("_untrusted", false), true, false, true) as JSONObject
        assertEquals(drop.toString(), false, drop.getBoolean("ok"))
    }
}
