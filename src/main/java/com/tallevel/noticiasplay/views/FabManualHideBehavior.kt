package com.tallevel.noticiasplay.views

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Hides the button while the list scrolls down and shows it when it scrolls up, unless the button
 * has been disabled: then it stays as it is (shown) until enabled again.
 */
class FabManualHideBehavior : CoordinatorLayout.Behavior<FloatingActionButton>() {
    private var enabled = true

    fun disableActionButton() {
        enabled = false
    }

    fun enableActionButton() {
        enabled = true
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, directTargetChild: View,
        target: View, axes: Int, type: Int
    ): Boolean = axes == ViewCompat.SCROLL_AXIS_VERTICAL

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, target: View, dxConsumed: Int,
        dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        if (!enabled) return
        if (dyConsumed > 0 && child.visibility == View.VISIBLE) {
            // INVISIBLE instead of GONE: CoordinatorLayout sends no nested scrolls to GONE views.
            child.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton) {
                    fab.visibility = View.INVISIBLE
                }
            })
        } else if (dyConsumed < 0 && child.visibility != View.VISIBLE) {
            child.show()
        }
    }
}
