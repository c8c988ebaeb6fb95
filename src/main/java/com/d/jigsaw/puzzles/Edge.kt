/*
 * Shape of one side of a piece; reversed() gives the shape the neighbouring piece sees on the same
 * border.
 */
package com.d.jigsaw.puzzles

enum class Edge {

    Plain,
    Bump,
    Hole;

    fun reversed(): Edge = when(this) {
        Plain -> Plain
        Bump -> Hole
        Hole -> Bump
    }
}
