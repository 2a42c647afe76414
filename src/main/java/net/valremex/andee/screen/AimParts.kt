package net.valremex.andee.screen

/**
 * A 3×5 grid of named parts over a bounding box. Maps a part name to its
 * `[column, row]` cell.
 */
object AimParts {

    const val COLS = 3
    const val ROWS = 5

    /** Middle row. */
    const val MID_ROW = 2

    /** Reading order: top-left … bottom-right. */
    val PARTS: List<String> = listOf(
        "top-left", "top", "top-right",
        "upper-left", "upper", "upper-right",
        "center-left", "center", "center-right",
        "lower-left", "lower", "lower-right",
        "bottom-left", "bottom", "bottom-right",
    )

    private val CELLS: Map<String, IntArray> = buildMap {
        PARTS.forEachIndexed { i, p -> put(p, intArrayOf(i % COLS, i / COLS)) }
        // `left` / `right` on their own mean the middle row.
        put("left", intArrayOf(0, MID_ROW))
        put("right", intArrayOf(2, MID_ROW))
        // 九宫格, mapped onto the top, middle and bottom rows of the 3×5 grid.
        listOf("左上", "上", "右上", "左", "中", "右", "左下", "下", "右下").forEachIndexed { i, p ->
            val fy = when (i / COLS) { 0 -> 0; 1 -> MID_ROW; else -> ROWS - 1 }
            put(p, intArrayOf(i % COLS, fy))
        }
        put("centre", intArrayOf(1, MID_ROW))
        put("middle", intArrayOf(1, MID_ROW))
        put("中间", intArrayOf(1, MID_ROW))
        put("中心", intArrayOf(1, MID_ROW))
        // Edge-centre spellings.
        put("top-center", intArrayOf(1, 0))
        put("bottom-center", intArrayOf(1, ROWS - 1))
        put("center-left", intArrayOf(0, MID_ROW))
        put("center-right", intArrayOf(2, MID_ROW))
        // Alternate corner spellings.
        put("left-top", intArrayOf(0, 0))
        put("right-top", intArrayOf(2, 0))
        put("left-bottom", intArrayOf(0, ROWS - 1))
        put("right-bottom", intArrayOf(2, ROWS - 1))
    }

    /** The `[column,row]` cell `normalised` names, or null if it places nothing. */
    fun cellOf(normalised: String): IntArray? = CELLS[normalised]
}
