/*
 * Feeds every touch event to a GestureDetector and turns a fling into onSwipeLeft or onSwipeRight
 * when it travels mostly sideways, more than 100 px and faster than 100 px per second; subclasses
 * override the two empty hooks.
 */
package com.tallevel.noticiasplay.views

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch listener that reports horizontal swipes (at least 100 px, 100 px/s, more horizontal than
 * vertical).
 */
open class OnSwipeTouchListener(context: Context?) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // onTouch returns the detector's answer, and true on the press keeps the rest of the
        // gesture coming to this listener, which a fling needs.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            if (abs(diffX) > abs(e2.y - e1.y) && abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // For example, a start x of 50 and an end x of 250 give diffX 200, a right swipe.
                if (diffX > 0) onSwipeRight() else onSwipeLeft()
                return true
            }
            return false
        }
    })

    override fun onTouch(v: View?, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
