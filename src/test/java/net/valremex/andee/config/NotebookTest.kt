/*
 * The notebook through note.* calls as the app makes them: a person and a task written, listed,
 * read again after a restart, and shown in the prompt text; a debt to a person shown once and gone
 * once settled; a person removed by an old folded id; old promises and debts that cannot become
 * tasks kept where they were; plus the todo status rules.
 */
package net.valremex.andee.config

import net.valremex.andee.brain.Source
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Exercises the notebook through LifeTools' JSON note.* calls and through People, Tasks, Selfhood
 * and NotebookBook directly. Most tests start with Notebook.reset() and then take the shared
 * instances from Notebook for the app context. The migration test instead builds a NotebookBook
 * over a NotebookStore held in memory. That lets it place raw sections and run Tasks.migrate
 * without the app's file.
 */
@RunWith(RobolectricTestRunner::class)
class NotebookTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun personAndTaskSurviveRestartAndShowInPrompt() {
        Notebook.reset()
        val tools = Notebook.lifeTools(ctx)
        val saved = tools.handle("note.person", JSONObject().put("action", "upsert").put("name", "Mei Lin")
            .put("relation", "neighbour").put("weight", 3))
        assertTrue(saved.toString(), saved.getBoolean("saved"))
        val opened = tools.handle("note.task", JSONObject().put("action", "open").put("what", "return the ladder"))
        assertTrue(opened.toString(), opened.getBoolean("opened"))

        Notebook.reset() // a new process reads the file again
        val again = Notebook.lifeTools(ctx)
        // note.people reports a total count, which is 1 for the single person saved before the
        // reset.
        assertEquals(1, again.handle("note.people", JSONObject()).getInt("total"))
        assertTrue(again.handle("note.person", JSONObject().put("query", "Mei")).toString().contains("Mei Lin"))
        assertTrue(again.handle("note.task", JSONObject()).toString().contains("return the ladder"))
        assertTrue(Notebook.notebook(ctx).peopleIndex(null).contains("Mei Lin"))
        assertTrue(Notebook.tasks(ctx).indexForPrompt().contains("return the ladder"))
    }

    @Test
    fun settledDebtLeavesThePersonAndShowsOnce() {
        Notebook.reset()
        val tools = Notebook.lifeTools(ctx)
        val id = tools.handle("note.person", JSONObject().put("action", "upsert").put("name", "Ada Lovelace")
            .put("channel", JSONObject().put("kind", "telegram").put("handle", "ada_l"))).getString("id")
        val owe = tools.handle("note.person", JSONObject().put("action", "owe").put("id", id).put("dir", "i_owe")
            .put("what", "send her the paper").put("due", 1000)).getString("id")
        tools.handle("note.person", JSONObject().put("action", "log").put("id", id).put("dir", "out")
            .put("gist", "told her it is coming"))
        val find = JSONObject().put("action", "find").put("query", "Ada")
        val record = { tools.handle("note.person", find).getJSONArray("matches").getJSONObject(0).getString("record") }
        // Splitting on the debt's text and subtracting one counts how often it appears, so exactly
        // one copy must be in the record.
        assertEquals(1, record().split("I owe: send her the paper").size - 1)
        assertTrue(tools.handle("note.people", JSONObject().put("limit", 10)).toString().contains("send her the paper"))
        // settle needs both the person's id and the debt's own id returned by the owe action.
        tools.handle("note.person", JSONObject().put("action", "settle").put("id", id).put("owe_id", owe).put("status", "done"))
        assertFalse(record().contains("send her the paper"))
        assertFalse(tools.handle("note.people", JSONObject().put("limit", 10)).toString().contains("send her the paper"))
    }

    @Test
    fun deleteByAFoldedIdRemovesTheSurvivor() {
        Notebook.reset()
        val people = Notebook.people(ctx)
        val ann = people.upsert("Ann Lee", null, People.Channel("telegram", "ann_l"), null, null, null, null, null)
        // The same name with another channel and asNew = true yields a second, separate record
        // instead of updating Ann's.
        val old = people.upsert("Ann Lee", null, People.Channel("wechat", "annlee"), null, null, null, null, null, asNew = true)
        // The test expects merge to return null here, folding the old record into Ann's.
        assertNull(people.merge(old, ann, "same person, two apps"))
        // Deleting by the folded id must reach the survivor, so after this neither id resolves and
        // the list is empty.
        people.deleteByUser(old)
        assertNull(people.get(ann))
        assertTrue(people.all().isEmpty())
    }

    @Test
    fun migrationKeepsPromisesAndDebtsThatCouldNotOpen() {
        // The store keeps the whole document in one nullable string, and write always reports
        // success.
        val book = NotebookBook(object : NotebookStore {
            var s: String? = null
            override fun read() = s
            override fun write(plain: String): Boolean { s = plain; return true }
            override fun wipe() { s = null }
        })
        // MAX_ACTIVE - 1 chores leave room for one more active task. Of the two promises, only c1
        // can open as a task and is marked "moved", while c2 stays "active".
        repeat(Tasks.MAX_ACTIVE - 1) { book.tasks.open("chore $it", "", 0, Source(kind = "user"), false) }
        fun promise(id: String, what: String) = JSONObject().put("id", id).put("what", what).put("kind", "promise")
            .put("due", 9_000_000_000_000L).put("status", "active")
        book.putSection(Selfhood.SECTION, JSONObject().put("cares", JSONArray()
            .put(promise("c1", "call the dentist")).put(promise("c2", "send the photos"))))
        book.putSection(People.SECTION, JSONObject().put("people", JSONArray().put(JSONObject()
            .put("id", "p1").put("name", "Ann Lee").put("owed", JSONArray()
                .put(JSONObject().put("id", "o1").put("dir", "i_owe").put("what", "return the drill"))))))
        book.tasks.migrate(book.selfhood, book.people)
        assertEquals("moved", book.selfhood.care("c1")?.status)
        assertEquals("active", book.selfhood.care("c2")?.status)
        // The debt to Ann also stays behind as a legacy owed entry. Each entry is a pair whose
        // second part holds what is owed.
        assertEquals(listOf("return the drill"), book.people.legacyOwed().map { it.second.what })
    }

    @Test
    fun patchedTodoLeavesPendingAndIndex() {
        Notebook.reset()
        val book = Notebook.notebook(ctx)
        val t = Todo("t1", "water the plants", "once", 1L, "", 1L, 0, "", "", "active", 1L)
        book.addTodo(t)
        assertTrue(Notebook.indexForPrompt(ctx).contains("water the plants"))
        // patchTodo returns true for a known id and false for an unknown one.
        assertTrue(book.patchTodo("t1", "done"))
        assertFalse(book.patchTodo("nope", "done"))
        assertEquals("done", Notebook.todoById(ctx, "t1")?.status)
        assertTrue(book.todos("pending").isEmpty())
        assertFalse(Notebook.indexForPrompt(ctx).contains("water the plants"))
    }
}
