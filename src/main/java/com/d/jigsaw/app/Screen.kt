/*
 * Enumerates the screens Start, Gallery and Puzzle, plus a None value.
 */
package com.d.jigsaw.app

enum class Screen {
    Start,
    Gallery,
    Puzzle,
    None
}
