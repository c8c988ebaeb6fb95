/*
 * Image view that holds the piece it shows and a movable flag, with the standard constructors for
 * code or XML inflation.
 */
package com.d.jigsaw.puzzles

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PuzzleImageView : AppCompatImageView {

    /**
     * Must be assigned before it is read, or lateinit access throws.
     */
    lateinit var puzzlePiece: PuzzlePiece

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var isMovable: Boolean = true
}
