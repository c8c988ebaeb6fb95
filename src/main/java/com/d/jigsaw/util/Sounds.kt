/*
 * Lists the app's sound effects, each holding its pool id and load state.
 */
package com.d.jigsaw.util

import com.d.jigsaw.R

enum class Sounds(val rawId: Int) {
    Click(R.raw.click),
    Correct(R.raw.connect),
    Win(R.raw.win);

    var id: Int = 0
    var isLoaded: Boolean = false
}
