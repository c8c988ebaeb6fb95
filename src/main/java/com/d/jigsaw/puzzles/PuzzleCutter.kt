/*
 * Cuts a bitmap into a rows-by-cols grid of jigsaw pieces, working on the Default dispatcher. Each
 * interior border gets one random shape, and both pieces that share it read that same entry, one
 * of them through reversed(), so their tabs interlock. For each piece the source is cropped with
 * extra margin on every side that bumps out. An outline path is then filled, the crop is masked
 * into it with SRC_IN, and the outline is stroked twice. The sign helpers turn an edge into the
 * direction its curve's control points move.
 */
package com.d.jigsaw.puzzles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.annotation.VisibleForTesting
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PuzzleCutter {

    suspend fun splitImage(bitmap: Bitmap, rows: Int, cols: Int): List<PuzzlePiece> {
        return withContext(Dispatchers.Default) {
            val pieces = mutableListOf<PuzzlePiece>()

            // Block sizes stay fractional and are only truncated when cropping. For example, a
            // 1000 px wide image with 3 cols gives 333.33 px blocks, an 83.33 px bump depth and a
            // 66.67 px margin.
            val blockWidth = bitmap.width / cols.toFloat()
            val blockHeight = bitmap.height / rows.toFloat()
            val blockBumpWidth = blockWidth * BUMP_PERCENT
            val blockBumpHeight = blockHeight * BUMP_PERCENT
            val blockOffsetWidth = blockWidth * OFFSET_PERCENT_DELTA
            val blockOffsetHeight = blockHeight * OFFSET_PERCENT_DELTA

            // Horizontal borders; the outer ones stay plain
            val rowEdges = (0..rows).map {
                // rowEdges[r][c] is the border above row r in column c: there are rows+1 lists of
                // cols entries each.
                if (it == 0 || it == rows) {
                    List(cols) { Edge.Plain }
                } else {
                    List(cols) { getRandomEdge() }
                }
            }

            // Vertical borders; the outer ones stay plain
            val colEdges = (0..cols).map {
                // colEdges[c][r] is the border left of column c in row r: there are cols+1 lists
                // of rows entries each.
                if (it == 0 || it == cols) {
                    List(rows) { Edge.Plain }
                } else {
                    List(rows) { getRandomEdge() }
                }
            }

            var y = 0f
            for(row in 0 until rows) {
                var x = 0f
                for(col in 0 until cols) {
                    // The stored edge is the right or bottom side of the earlier piece. The piece
                    // right of or below it reads it reversed, so a Bump there becomes a Hole here,
                    // and Plain stays Plain.
                    val leftEdge = colEdges[col][row].reversed()
                    val rightEdge = colEdges[col+1][row]
                    val topEdge = rowEdges[row][col].reversed()
                    val bottomEdge = rowEdges[row+1][col]
                    // For a Bump every sign points outward and for a Hole inward. The left and top
                    // helpers are the mirror of the right and bottom ones.
                    val leftSign = getSignLeftOrTop(leftEdge)
                    val rightSign = getSignRightOrBottom(rightEdge)
                    val topSign = getSignLeftOrTop(topEdge)
                    val bottomSign = getSignRightOrBottom(bottomEdge)

                    // Only a Bump needs margin, because a Hole curves into the block. Both control
                    // points sit at depth 0.25 of the block, so the cubic peaks at 0.75 × 0.25 =
                    // 0.1875, inside the 0.2 margin.
                    val leftWidthOffset = if (leftEdge == Edge.Bump) blockOffsetWidth else 0f
                    val rightWidthOffset = if (rightEdge == Edge.Bump) blockOffsetWidth else 0f
                    val topHeightOffset = if (topEdge == Edge.Bump) blockOffsetHeight else 0f
                    val bottomHeightOffset = if (bottomEdge == Edge.Bump) blockOffsetHeight else 0f

                    // With 333.33 px blocks and bumps on both left and right, the width is 333.33
                    // + 2 × 66.67 = 466.67, which truncates to 466 px.
                    val actualWidth = blockWidth + leftWidthOffset + rightWidthOffset
                    val actualHeight = blockHeight + topHeightOffset + bottomHeightOffset

                    // The crop starts one margin left of and above the block so the bump area has
                    // source pixels. Outer borders are Plain, so the first row and column never
                    // get a negative origin and the last never runs past the image.
                    val pieceBitmap = Bitmap.createBitmap(
                        bitmap,
                        (x - leftWidthOffset).toInt(),
                        (y - topHeightOffset).toInt(),
                        (actualWidth).toInt(),
                        (actualHeight).toInt()
                    )

                    // A transparent canvas of the same padded size; pixels outside the path stay
                    // transparent.
                    val puzzlePiece = Bitmap.createBitmap(
                        actualWidth.toInt(),
                        actualHeight.toInt(),
                        Bitmap.Config.ARGB_8888
                    )

                    val puzzlePieceCanvas = Canvas(puzzlePiece)

                    val path = Path()
                    // Coordinates are local to the padded bitmap, so the block's corner is at
                    // (leftWidthOffset, topHeightOffset). The outline runs clockwise: top, right,
                    // bottom, left.
                    path.moveTo(leftWidthOffset, topHeightOffset)

                    // The outer top edge is straight. Elsewhere the middle third curves, with its
                    // control points at 1/6 and 5/6 of the width, which widens the tab past its
                    // neck.
                    if (row == 0) {
                        path.lineTo(blockWidth + leftWidthOffset, topHeightOffset)
                    } else {
                        path.lineTo(leftWidthOffset + blockWidth / 3, topHeightOffset)
                        path.cubicTo(
                            leftWidthOffset + blockWidth / 6, topHeightOffset + (blockBumpHeight * topSign),
                            leftWidthOffset + (5 * blockWidth / 6), topHeightOffset + (blockBumpHeight * topSign),
                            leftWidthOffset + (blockWidth / 3) * 2, topHeightOffset
                        )
                        path.lineTo(blockWidth + leftWidthOffset, topHeightOffset)
                    }

                    // Traced top to bottom, with rightSign moving the control points right for a
                    // bump.
                    if (col == cols - 1) {
                        path.lineTo(blockWidth + leftWidthOffset, blockHeight + topHeightOffset)
                    } else {
                        path.lineTo(
                            leftWidthOffset + blockWidth,
                            topHeightOffset + (blockHeight / 3)
                        )
                        path.cubicTo(
                            leftWidthOffset + blockWidth + (blockBumpWidth * rightSign),
                            topHeightOffset + (blockHeight / 6),
                            leftWidthOffset + blockWidth + (blockBumpWidth * rightSign),
                            topHeightOffset + (5 * blockHeight / 6),
                            leftWidthOffset + blockWidth,
                            topHeightOffset + ((blockHeight / 3) * 2)
                        )
                        path.lineTo(leftWidthOffset + blockWidth, topHeightOffset + blockHeight)
                    }

                    // Traced right to left, so the control points come in reverse order compared
                    // with the top side.
                    if (row == rows - 1) {
                        path.lineTo(leftWidthOffset, topHeightOffset + blockHeight)
                    } else {
                        path.lineTo(
                            leftWidthOffset + ((blockWidth / 3) * 2),
                            topHeightOffset + blockHeight
                        )
                        path.cubicTo(
                            leftWidthOffset + (5 * blockWidth / 6),
                            topHeightOffset + blockHeight + (blockBumpHeight * bottomSign),
                            leftWidthOffset + (blockWidth / 6),
                            topHeightOffset + blockHeight + (blockBumpHeight * bottomSign),
                            leftWidthOffset + (blockWidth / 3), topHeightOffset + blockHeight
                        )
                        path.lineTo(leftWidthOffset, topHeightOffset + blockHeight)
                    }

                    // The first column closes straight back to the start. Otherwise the left curve
                    // runs bottom to top before closing.
                    if (col == 0) {
                        path.close()
                    } else {
                        path.lineTo(leftWidthOffset, topHeightOffset + ((blockHeight / 3) * 2))
                        path.cubicTo(
                            leftWidthOffset + (leftSign * blockBumpWidth),
                            topHeightOffset + (5 * blockHeight / 6),
                            leftWidthOffset + (leftSign * blockBumpWidth),
                            topHeightOffset + (blockHeight / 6),
                            leftWidthOffset, topHeightOffset + (blockHeight / 3)
                        )
                        path.close()
                    }


                    // The opaque fill marks the shape. SRC_IN then keeps the crop's pixels only
                    // where the fill is, and the crop already starts at the padded origin, so it
                    // is drawn at 0,0.
                    val paint = Paint().apply {
                        color = Color.BLACK
                        style = Paint.Style.FILL
                    }
                    puzzlePieceCanvas.drawPath(path, paint)

                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    puzzlePieceCanvas.drawBitmap(
                        pieceBitmap,
                        0f,
                        0f,
                        paint
                    )

                    // Both strokes straddle the path, so half of each falls outside the filled
                    // shape. The thinner dark stroke is drawn last, on the centre of the white
                    // one.
                    val strokePaint = Paint().apply {
                        color = 0x80FFFFFF.toInt()
                        style = Paint.Style.STROKE
                        strokeWidth = 8f
                    }
                    puzzlePieceCanvas.drawPath(path, strokePaint)

                    val shadowPaint = Paint().apply {
                        color = 0x80000000.toInt()
                        style = Paint.Style.STROKE
                        strokeWidth = 3f
                    }
                    puzzlePieceCanvas.drawPath(path, shadowPaint)

                    // Given in top, right, bottom, left order, already as seen from this piece.
                    val edges = Edges(topEdge, rightEdge, bottomEdge, leftEdge)

                    pieces.add(
                        PuzzlePiece(row, col, edges, puzzlePiece)
                    )

                    // x and y advance by fractional blocks, so truncation error does not build up
                    // along a row or column.
                    x += blockWidth
                }
                y += blockHeight
            }

            return@withContext pieces
        }
    }

    @VisibleForTesting
    internal fun getRandomEdge() = if (Random.nextBoolean()) Edge.Bump else Edge.Hole

    @VisibleForTesting
    internal fun getSignLeftOrTop(edge: Edge) = when(edge) {
        Edge.Plain -> 0f
        Edge.Bump -> -1f
        Edge.Hole -> 1f
    }

    @VisibleForTesting
    internal fun getSignRightOrBottom(edge: Edge) = when(edge) {
        Edge.Plain -> 0f
        Edge.Bump -> 1f
        Edge.Hole -> -1f
    }

    companion object {
        private const val BUMP_PERCENT = 0.25f

        /**
         * Public because PuzzlePiece derives its scale from it. Changing it changes both the crop
         * margin and that scale.
         */
        const val OFFSET_PERCENT_DELTA = 0.2f

    }

}
