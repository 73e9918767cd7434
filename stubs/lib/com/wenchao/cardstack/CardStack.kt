/*
 * Stand-in for com.wenchao.cardstack.CardStack, which no registry here serves: a stack of the
 * adapter's cards, the top one dragged away or tapped. Only the members that the app calls,
 * written from its callers.
 */
package com.wenchao.cardstack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ArrayAdapter
import android.widget.FrameLayout

class CardStack(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface CardEventListener {
        fun swipeEnd(section: Int, distance: Float): Boolean
        fun swipeStart(section: Int, distance: Float): Boolean
        fun swipeContinue(section: Int, distanceX: Float, distanceY: Float): Boolean
        fun discarded(mIndex: Int, direction: Int)
        fun topCardTapped()
    }

    private var cardAdapter: ArrayAdapter<*>? = null
    private var listener: CardEventListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    /** The adapter position of the top card. */
    var currIndex = 0
        private set

    /** How many cards show. */
    var visibleCardNum = 5
        set(value) {
            field = value
            reset(false)
        }

    val adapter: ArrayAdapter<*>
        get() = cardAdapter!!

    private val observer = object : DataSetObserver() {
        override fun onChanged() = reset(true)
    }

    fun setAdapter(adapter: ArrayAdapter<*>) {
        cardAdapter?.unregisterDataSetObserver(observer)
        cardAdapter = adapter
        adapter.registerDataSetObserver(observer)
        reset(true)
    }

    fun setListener(listener: CardEventListener) {
        this.listener = listener
    }

    /** Lays the cards out again, from the first card when resetIndex is set. */
    fun reset(resetIndex: Boolean) {
        if (resetIndex) currIndex = 0
        removeAllViews()
        val adapter = cardAdapter ?: return
        // the bottom card first, so that the top card is drawn last
        for (position in minOf(currIndex + visibleCardNum, adapter.count) - 1 downTo currIndex) {
            addView(adapter.getView(position, null, this), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val top = getChildAt(childCount - 1) ?: return false
        val dx = event.x - downX
        val dy = event.y - downY
        // the quarter the drag heads to: 0 up-left, 1 up-right, 2 down-left, 3 down-right
        val section = (if (dx > 0) 1 else 0) + (if (dy > 0) 2 else 0)
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && distance > touchSlop) {
                    dragging = true
                    listener?.swipeStart(section, distance)
                }
                if (dragging) {
                    listener?.swipeContinue(section, dx, dy)
                    top.translationX = dx
                    top.translationY = dy
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) {
                    listener?.topCardTapped()
                } else if (listener?.swipeEnd(section, distance) == true) {
                    currIndex++
                    reset(false)
                    listener?.discarded(currIndex, section)
                } else {
                    top.translationX = 0f
                    top.translationY = 0f
                }
            }
        }
        return true
    }
}
