/*
 * Keeps wiki articles as .md files in one folder, creating the .history and archive subfolders on
 * construction. Each ref goes through resolve, which rejects paths outside the folder. write saves
 * a copy of any existing file into .history before overwriting it.
 */
package net.valremex.andee.wiki

import java.io.File

/**
 * The wiki folder: a directory of .md files, with old versions kept under
 * .history and archived files moved to archive.
 */
class LocalWikiStore(private val dir: File) : WikiStore {
    override val key = "local"
    override val capabilities = WikiStore.Capabilities(true, sharing = setOf("file"))

    init {
        dir.mkdirs()
        File(dir, ".history").mkdirs()
        File(dir, "archive").mkdirs()
    }

    override fun read(ref: String): String {
        val f = resolve(ref)
        if (!f.isFile) throw WikiUnavailable("the file ${f.name} is not in the wiki folder any more")
        // Returns the trimmed text after the first "\n---\n", or the whole file if there is none.
        return f.readText().substringAfter("\n---\n", f.readText()).trim()
    }

    override fun write(ref: String?, title: String, body: String, changeNote: String): String {
        val name = ref ?: unique(slug(title))
        val f = resolve(name)
        if (f.isFile) {
            // Keep the previous version in .history before overwriting.
            val v = Regex("""\nversion: (\d+)""").find(f.readText())?.groupValues?.get(1) ?: "0"
            // The copy is named by the old text's version line, so two saves at the same version
            // keep only the later copy.
            f.copyTo(File(dir, ".history/${f.nameWithoutExtension}.v$v.md"), overwrite = true)
        }
        f.writeText(body)
        return name
    }

    override fun share(ref: String, to: String, permission: String) =
        WikiStore.Share(
            true,
            "The file is ${resolve(ref).absolutePath}; send it to $to the way you would any file."
        )

    override fun archive(ref: String) {
        val f = resolve(ref)
        if (f.isFile) f.renameTo(File(dir, "archive/${f.name}"))
    }

    fun folder() = dir

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun resolve(ref: String): File {
        val f = File(dir, ref).canonicalFile
        // The trailing separator rejects the folder itself and "../" refs; failure throws
        // IllegalArgumentException.
        require(f.path.startsWith(dir.canonicalPath + File.separator)) { "that path is outside the wiki folder" }
        return f
    }

    /**
     * Example: "My Notes: Q1" becomes "My-Notes-Q1.md".
     */
    private fun slug(title: String) = title.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "-")
        .trim('-').take(60).ifEmpty { "untitled" } + ".md"

    private fun unique(name: String): String {
        if (!File(dir, name).exists()) return name
        val base = name.removeSuffix(".md"); var i = 2
        // If "notes.md" exists, tries "notes-2.md", then "notes-3.md", and so on.
        while (File(dir, "$base-$i.md").exists()) i++
        return "$base-$i.md"
    }
}
