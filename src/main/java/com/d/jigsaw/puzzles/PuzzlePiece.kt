/*
 * One cut piece: its grid position, side shapes and padded bitmap, plus how far that bitmap
 * exceeds one block.
 */
package com.d.jigsaw.puzzles

import android.graphics.Bitmap
import com.d.jigsaw.puzzles.PuzzleCutter.Companion.OFFSET_PERCENT_DELTA

data class PuzzlePiece(
    val row: Int,
    val column: Int,
    val edges: Edges,
    val bmp: Bitmap
) {

    /**
     * Bumps on the left and right give 1.4, matching the cutter's block plus two margins. Holes
     * add nothing.
     */
    val scaleX get() = 1f + (if (edges.left == Edge.Bump) OFFSET_PERCENT_DELTA else 0f) + if (edges.right == Edge.Bump) OFFSET_PERCENT_DELTA else 0f

    val scaleY get() = 1f + (if (edges.top == Edge.Bump) OFFSET_PERCENT_DELTA else 0f) + if (edges.bottom == Edge.Bump) OFFSET_PERCENT_DELTA else 0f
}
