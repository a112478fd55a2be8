/*
 * Hides the view when collapse_2's height animation ends. Android also calls onAnimationEnd after
 * a cancel, so a cancelled collapse still hides the view.
 */
package com.tallevel.grdroid.utilerias

import android.animation.Animator
import android.view.View

class CollapseAnimatorListener(private val v: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    // Al terminar, la vista colapsada se oculta
    override fun onAnimationEnd(animation: Animator) {
        v.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
