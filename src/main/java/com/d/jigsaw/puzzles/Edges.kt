package com.d.jigsaw.puzzles

/**
 * The four sides of a piece, in the order PuzzleCutter passes them.
 */
data class Edges(
    val top: Edge,
    val right: Edge,
    val bottom: Edge,
    val left: Edge
)
