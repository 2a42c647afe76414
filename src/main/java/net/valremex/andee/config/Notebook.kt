/*
 * The app's one notebook: a NotebookBook kept in files/notebook.json, built once per process from
 * the application context, and the stores that live in it (guard, people, tasks, plans, selfhood,
 * wiki, ...). Also holds the id of the tool call being run, which a wiki write records.
 */
package net.valremex.andee.config

import android.content.Context
import java.io.File
import net.valremex.andee.wiki.LocalWikiStore
import net.valremex.andee.wiki.WikiBook

object Notebook {
    /** The id of the tool call being run; empty when none. */
    @Volatile var callBeingRun: String = ""

    @Volatile private var book: NotebookBook? = null
    @Volatile private var wikiBook: WikiBook? = null

    fun notebook(ctx: Context): NotebookBook = book ?: synchronized(this) {
        book ?: NotebookBook(FileNotebookStore(File(ctx.applicationContext.filesDir, "notebook.json"))).also { b ->
            book = b
            // Old promises and debts become tasks once per notebook.
            runCatching { b.tasks.migrate(b.selfhood, b.people) }
        }
    }

    fun guard(ctx: Context) = Guard(notebook(ctx))
    fun notifyRule(ctx: Context) = NotifyRule(notebook(ctx))
    fun gear(ctx: Context) = Gear(notebook(ctx))
    fun drive(ctx: Context) = Drive(notebook(ctx))
    fun people(ctx: Context): People = notebook(ctx).people
    fun tasks(ctx: Context): Tasks = notebook(ctx).tasks
    fun plans(ctx: Context): Plans = notebook(ctx).plans
    fun selfhood(ctx: Context): Selfhood = notebook(ctx).selfhood

    /** The wiki: cards in the notebook, bodies in files/wiki. */
    fun wiki(ctx: Context): WikiBook = wikiBook ?: synchronized(this) {
        wikiBook ?: WikiBook(notebook(ctx), mapOf("local" to LocalWikiStore(File(ctx.applicationContext.filesDir, "wiki"))))
            .also { wikiBook = it }
    }

    /** The `note.*` handler over this notebook; its call id is [callBeingRun]. */
    fun lifeTools(ctx: Context) = LifeTools(selfhood(ctx), people(ctx), wiki(ctx), { callBeingRun }, tasks(ctx))

    fun touchActivity(ctx: Context) = notebook(ctx).touchActivity()
    fun indexForPrompt(ctx: Context): String = notebook(ctx).indexForPrompt()
    fun recordForReview(ctx: Context): String = notebook(ctx).recordForReview()
    fun todoById(ctx: Context, id: String): Todo? = notebook(ctx).todoById(id)
    fun scenesForPrompt(ctx: Context): String = notebook(ctx).scenesForPrompt()
    fun scene(ctx: Context, name: String): Scene? = notebook(ctx).scene(name)

    /** Forgets the process's notebook, so the next call reads it afresh from its file. */
    fun reset() = synchronized(this) { book = null; wikiBook = null }
}

/** A notebook kept in one file, written whole through a temporary file and a rename. */
class FileNotebookStore(private val file: File) : NotebookStore {
    override fun read(): String? = file.takeIf { it.isFile }?.readText()

    override fun write(plain: String): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(plain)
        tmp.renameTo(file) || run { file.writeText(plain); tmp.delete(); true }
    }.getOrDefault(false)

    override fun wipe() { file.delete() }
}
