/*
 * Md's block and inline rules that the views and the wiki preview rest on.
 */
package net.valremex.andee.text

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Pins down how Md splits text into blocks and inline runs and how it cuts a preview.
 */
class MdTest {
    @Test fun blocksOfEachKind() {
        // The table's separator row is dropped, the indented "1." stays an item, and text inside
        // the fence is not parsed inline.
        val b = Md.blocks("## T\ntext\n\n  1. one\n> q\n```\ncode *x*\n```\n| a | b |\n|---|---|\n| 1 | 2 |\n---")
        assertEquals(listOf(
            Md.Block.Heading(2, "T"), Md.Block.Para("text"), Md.Block.Item(1, "1.", "one"),
            Md.Block.Quote(listOf(Md.Block.Para("q"))), Md.Block.Code("code *x*"),
            Md.Block.Table(listOf("a", "b"), listOf(listOf("1", "2"))), Md.Block.Rule), b)
    }

    @Test fun inlineRunsAndEscapes() {
        // Underscores in snake_case and escaped stars stay as literal text.
        assertEquals(listOf(Md.Run("a "), Md.Run("b", bold = true, italic = true), Md.Run(" "),
            Md.Run("c", code = true), Md.Run(" "), Md.Run("d", link = true, url = "http://x"), Md.Run(" snake_case *e*")),
            Md.runs("a ***b*** `c` [d](http://x) snake_case \\*e\\*"))
    }

    @Test fun previewIsOnePlainLineCut() {
        assertEquals("Title bold item", Md.preview("# Title\n\n**bold**\n- item", 100))
        // The limit of 8 counts the ellipsis: "Title b" is 7 characters plus "…".
        assertEquals("Title b…", Md.preview("# Title\n\n**bold**", 8))
    }
}
