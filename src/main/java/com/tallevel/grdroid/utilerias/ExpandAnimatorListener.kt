/*
 * Used by expand_2, this listener replaces the fixed height the ValueAnimator wrote on its last
 * frame with WRAP_CONTENT. The view then follows later changes in its content instead of keeping
 * the measured height.
 */
package com.tallevel.grdroid.utilerias

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

class ExpandAnimatorListener(private val v: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    // Al terminar, la vista vuelve a ajustarse a su contenido
    override fun onAnimationEnd(animation: Animator) {
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        v.requestLayout()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
