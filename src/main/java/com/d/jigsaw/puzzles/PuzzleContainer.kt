/*
 * Hosts a jigsaw board and a horizontally scrolling strip of loose pieces, and turns touches into
 * either dragging a piece or scrolling the strip. Each touch event goes to the gesture detector
 * first: onDown hit-tests the pieces and records the grabbed piece with its grab offset, while
 * onScroll and onFling move the strip. The raw ACTION_MOVE and ACTION_UP branches of onTouchEvent
 * drag the grabbed piece and then drop it. A piece released outside the strip is moved from the
 * strip into this layout, and after the next layout pass it locks to its grid cell if its center
 * lies inside that cell. The flags isScrolling and isMovingPuzzlePiece keep dragging and strip
 * scrolling apart within one gesture, and ACTION_UP clears both along with the held piece.
 */
package com.d.jigsaw.puzzles

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import com.d.jigsaw.R
import kotlin.math.abs

class PuzzleContainer : ConstraintLayout, GestureDetector.OnGestureListener {

    interface Callback {
        /**
         * Called once for each piece that snapSnapIntoPlace locks into its cell.
         */
        fun onPieceSnapped()
    }

    var callback: Callback? = null
    /**
     * Grid size used to split ivPuzzle into cells; it must match the grid the pieces were cut
     * with, or snapping targets the wrong cells.
     */
    var rows = 1
    var columns = 1

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Piece picked up by the current gesture, set as a side effect of the hit test in onDown; null
     * when nothing is held.
     */
    private var movingPuzzlePiece: PuzzleImageView? = null
    /**
     * Offset of the finger from the piece's top-left corner at touch-down, so dragging keeps the
     * same grab point under the finger.
     */
    private var initTouchX = 0f
    private var initTouchY = 0f
    /**
     * Touch-down position, used in ACTION_MOVE to tell a vertical drag out of the strip from
     * horizontal scrolling.
     */
    private var eventStartX = 0f
    private var eventStartY = 0f
    /**
     * Last known y of puzzleFrame; 0 counts as not yet recorded.
     */
    private var initContainerY = 0f
    /**
     * Piece position inside the strip at touch-down, restored if the piece is released back over
     * the strip.
     */
    private var pieceInitX = 0f
    private var pieceInitY = 0f
    private var isScrolling = false
    private var isMovingPuzzlePiece = false
    private var isClick = false
    private lateinit var detector: GestureDetectorCompat
    private var flingAnimation: FlingAnimation? = null

    private lateinit var ivPuzzle: ImageView
    private lateinit var llPieces: LinearLayout
    private lateinit var puzzleFrame: FrameLayout

    /**
     * Furthest scrollX the strip may reach: the right edge of its last child plus a small padding,
     * minus the strip width. For example, last child x 900 and width 100, padding 8, strip width
     * 600 gives 408; a negative result means every piece already fits.
     */
    private fun getMaxScroll(): Float {
        if (llPieces.childCount == 0) return 0f
        return llPieces.getChildAt(llPieces.childCount - 1).let {
            it.x + it.width + context.resources.getDimension(R.dimen._4sdp)
        } - llPieces.width
    }

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context)
    }

    /**
     * Called by every constructor so the detector exists before the first touch reaches
     * onTouchEvent.
     */
    private fun initialize(context: Context) {
        detector = GestureDetectorCompat(context, this)
    }

    override fun onFinishInflate() {
        // The lateinit views are looked up here, so they must be inflated children with these ids,
        // and any layout or touch before inflation would throw.
        super.onFinishInflate()
        llPieces = findViewById(R.id.llPieces)
        ivPuzzle = findViewById(R.id.ivPuzzle)
        puzzleFrame = findViewById(R.id.puzzleFrame)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // When puzzleFrame moves, children from index 1 up to childCount - 3 shift by the same
        // amount so board pieces stay over the frame. For example, a frame moving from y 300 to
        // 260 gives h = 40 and moves those children up 40. Pieces are inserted at childCount - 2
        // so they fall inside this range.
        if (initContainerY == 0f) {
            initContainerY = puzzleFrame.y
        } else if (puzzleFrame.y != initContainerY && childCount > 3) {
            val h = initContainerY - puzzleFrame.y
            initContainerY = puzzleFrame.y
            (1 until childCount - 2).forEach {
                getChildAt(it).y -= h
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // onDown always returns true, so ACTION_DOWN never reaches the branches below. A move or
        // up event the detector claims as scroll or fling also stops here.
        if (detector.onTouchEvent(event)) return true
        return when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isScrolling) return false
                // Inside the strip, a move smaller than the touch slop vertically is left to strip
                // scrolling; only a clear vertical pull starts dragging the piece out.
                if (isTouchInsideView(event, llPieces) && abs(eventStartY - event.y) < touchSlop) {
                    return false
                }
                movingPuzzlePiece?.let { view ->
                    isMovingPuzzlePiece = true
                    cancelFling()
                    val fx: Float
                    val fy: Float
                    // Strip children are positioned in the strip's scrolled content, so the finger
                    // position is shifted by the strip's origin minus scrollX. For example, strip
                    // x 0 with scrollX 50, finger x 200 and grab offset 20 put the piece at 230.
                    if (view.parent == llPieces) {
                        fx = llPieces.x - llPieces.scrollX
                        fy = llPieces.y
                    } else {
                        fx = 0f
                        fy = 0f
                    }
                    val x = event.x - fx - initTouchX
                    val y = event.y - fy - initTouchY
                    view.x = x
                    view.y = y
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                if (isClick) {
                    performClick()
                    isClick = false
                }
                if (!isScrolling) {
                    movingPuzzlePiece?.let {
                        if (it.parent == llPieces) {
                            // Dropped back over the strip, the piece returns to the slot it was
                            // taken from.
                            if (isTouchInsideView(event, llPieces)) {
                                it.x = pieceInitX
                                it.y = pieceInitY
                            } else {
                                // Reparents the piece from the strip to this layout, before the
                                // last two children, and clears the margins it had as a strip
                                // item.
                                llPieces.removeView(it)
                                addView(it, childCount - 2)
                                (it.layoutParams as LayoutParams).let { layoutParams ->
                                    layoutParams.marginStart = 0
                                    layoutParams.marginEnd = 0
                                    it.layoutParams = layoutParams
                                }
                                it.x = pieceInitX + event.x - initTouchX
                                it.y = pieceInitY + event.y - initTouchY
                                // Posted so the check runs after the strip relays out without the
                                // piece; it then clamps scrollX to the shrunken content and resets
                                // to 0 when everything fits.
                                llPieces.post {
                                    if (getMaxScroll() < 0) {
                                        llPieces.scrollTo(0, 0)
                                    } else {
                                        if (llPieces.scrollX > getMaxScroll()) {
                                            llPieces.scrollTo(getMaxScroll().toInt(), 0)
                                        }
                                    }
                                }
                            }
                        }
                        // Posted so the piece has been laid out in its new parent before its
                        // position and size are tested against the grid.
                        it.post {
                            snapIntoPlace(it)
                        }
                    }

                }
                // Ending the gesture clears the held piece and both mode flags, so the next
                // gesture starts fresh.
                movingPuzzlePiece = null
                isMovingPuzzlePiece = false
                isScrolling = false
                true
            }
            else -> {
                // Other actions, such as ACTION_CANCEL, fall back to the default handling without
                // clearing the gesture state.
                super.onTouchEvent(event)
            }
        }
    }

    override fun onDown(event: MotionEvent): Boolean {
        // Hit-testing sets movingPuzzlePiece and the grab offset. A touch that misses every
        // movable piece is treated as a click, performed on ACTION_UP.
        if (isInsidePuzzlePiece(event)) {
            isClick = false
            eventStartX = event.x
            eventStartY = event.y
            movingPuzzlePiece?.let {
                if (it.parent == llPieces) {
                    pieceInitX = it.x
                    pieceInitY = it.y
                }
            }
            return true
        }
        isClick = true
        return true
    }

    override fun onShowPress(e: MotionEvent) = Unit

    override fun onSingleTapUp(e: MotionEvent) = false

    /**
     * Scrolls the strip only when the gesture started inside it or scrolling is already under way,
     * the motion is mostly horizontal, no piece is being dragged, and the pieces overflow the
     * strip. distanceX is positive when the finger moves left, so scrollX grows: 100 plus 30 gives
     * 130, clamped to the range 0 to getMaxScroll.
     */
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (!isScrolling && !isTouchInsideView(e2, llPieces)) {
            return false
        }
        if (abs(distanceY) > abs(distanceX) || isMovingPuzzlePiece) return false
        if(getMaxScroll() <= 0) return false
        isScrolling = true
        cancelFling()
        var x = llPieces.scrollX + distanceX
        if(x < 0) x = 0f
        if(x > getMaxScroll()) x = getMaxScroll()
        llPieces.scrollX = x.toInt()
        return true
    }

    override fun onLongPress(e: MotionEvent) = Unit

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // A fling only continues a scroll already in progress.
        if (abs(velocityY) > abs(velocityX) || isMovingPuzzlePiece || !isScrolling) return false
        isScrolling = false
        // The detector consumes this gesture's ACTION_UP, so the piece pressed at its start is
        // let go here.
        movingPuzzlePiece = null
        cancelFling()
        flingAnimation = FlingAnimation(llPieces, DynamicAnimation.SCROLL_X).apply {
            setMinValue(0f)
            setMaxValue(getMaxScroll())
            // The sign is flipped because a leftward fling has negative velocity but must increase
            // scrollX; min and max keep the animation inside the scroll range.
            setStartVelocity(-velocityX)
            friction = 0.5f
            start()
        }
        return true
    }

    private fun cancelFling() {
        flingAnimation?.cancel()
    }

    /**
     * Board pieces are tested before strip pieces, each in child index order, and the first hit
     * wins. Strip children are cast unchecked, so the strip must hold only PuzzleImageView
     * children.
     */
    private fun isInsidePuzzlePiece(event: MotionEvent): Boolean {
        children.forEach { child ->
            if (child is PuzzleImageView) {
                if (checkTouchInsidePuzzleView(event, child)) return true
            }
        }
        llPieces.children.forEach {
            // Converts a strip child's content position into this layout's coordinates.
            val xShift = llPieces.x - llPieces.scrollX
            val yShift = llPieces.y
            if (checkTouchInsidePuzzleView(event, it as PuzzleImageView, xShift, yShift)) return true
        }
        return false
    }

    private fun checkTouchInsidePuzzleView(
        event: MotionEvent,
        iv: PuzzleImageView,
        offsetX: Float = 0f,
        offsetY: Float = 0f
    ): Boolean {
        // Snapped pieces are no longer movable and so can't be grabbed again. A hit stores the
        // piece and the grab offset as side effects.
        if (!iv.isMovable) return false
        val startX = iv.x + offsetX
        val startY = iv.y + offsetY
        val endX = startX + iv.width
        val endY = startY + iv.height
        if (event.x in startX..endX && event.y in startY..endY) {
            movingPuzzlePiece = iv
            initTouchX = event.x - startX
            initTouchY = event.y - startY
            return true
        }
        return false
    }

    /**
     * Compares the view's x and y with event coordinates local to this layout, so it only fits
     * direct children of this layout.
     */
    private fun isTouchInsideView(event: MotionEvent, v: View): Boolean {
        val startX = v.x
        val startY = v.y
        val endX = startX + v.width
        val endY = startY + v.height
        return event.x in startX..endX && event.y in startY..endY
    }

    private fun snapIntoPlace(iv: PuzzleImageView) {
        val p = iv.puzzlePiece
        // center of puzzlePiece
        val currentX = iv.x + iv.width.toFloat() / 2
        val currentY = iv.y + iv.height.toFloat() / 2

        // place of puzzlePiece
        val w = ivPuzzle.width.toFloat() / columns
        val h = ivPuzzle.height.toFloat() / rows
        val startX = w * p.column + ivPuzzle.x + puzzleFrame.x
        val startY = h * p.row + ivPuzzle.y + puzzleFrame.y
        val endX = w * (p.column + 1) + ivPuzzle.x + puzzleFrame.x
        val endY = h * (p.row + 1) + ivPuzzle.y + puzzleFrame.y

        // check snapping to the origin
        if (currentX in startX..endX && currentY in startY..endY) {
            // A piece with a bump on its left or top edge extends past its cell on that side, so
            // it is shifted left or up by that part of the cell size.
            val addX = (if (p.edges.left == Edge.Bump) 0f - w * PuzzleCutter.OFFSET_PERCENT_DELTA else 0f)
            val addY = (if (p.edges.top == Edge.Bump) 0f - h * PuzzleCutter.OFFSET_PERCENT_DELTA else 0f)
            iv.x = startX + addX
            iv.y = startY + addY
            iv.isMovable = false
            callback?.onPieceSnapped()
        }
    }

    /**
     * Takes the given pieces off the board and scrolls the strip back to its start.
     */
    fun removePuzzlePieces(puzzleImageViews: List<PuzzleImageView>) {
        puzzleImageViews.forEach {
            removeView(it)
        }
        llPieces.scrollX = 0
    }
}
