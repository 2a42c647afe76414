/*
 * The wiki through note.wiki_* calls as the app makes them: a revision that names no backend stays
 * in the backend its article lives in.
 */
package net.valremex.andee.wiki

import java.io.File
import net.valremex.andee.config.FileNotebookStore
import net.valremex.andee.config.LifeTools
import net.valremex.andee.config.NotebookBook
import net.valremex.andee.config.People
import net.valremex.andee.config.Selfhood
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WikiBookTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun revisionWithoutWhereStaysInItsBackend() {
        // The notebook and both wiki backends, "local" and "drive", live in temporary folders, so
        // each run starts empty.
        val book = NotebookBook(FileNotebookStore(tmp.newFile("notebook")))
        val drive = tmp.newFolder("drive")
        val wiki = WikiBook(book, mapOf("local" to LocalWikiStore(tmp.newFolder("wiki")), "drive" to LocalWikiStore(drive)))
        // plan.md exists in the drive folder before know registers the article at "drive" /
        // "plan.md".
        File(drive, "plan.md").writeText("first draft")
        val id = wiki.know("Garden plan", "plan", "drive", "plan.md", "shared by the user").getOrThrow().id
        // The call goes through LifeTools by the tool name note.wiki_write, as the app makes it,
        // and its arguments name no "where".
        val r = LifeTools(Selfhood(book), People(book), wiki).handle("note.wiki_write", JSONObject()
            .put("id", id).put("title", "Garden plan").put("kind", "plan").put("body", "tomatoes by the wall")
            .put("source", "he said").put("change_note", "added the tomatoes"))
        // r.toString() is the failure message, so a refusal shows the JSON that came back.
        assertTrue(r.toString(), r.getBoolean("written"))
        // Both where and ref are unchanged, and the new body was written into the drive file
        // itself rather than into the "local" store.
        assertEquals("drive", wiki.meta(id)?.where)
        assertEquals("plan.md", wiki.meta(id)?.ref)
        assertTrue(File(drive, "plan.md").readText().contains("tomatoes by the wall"))
    }
}
