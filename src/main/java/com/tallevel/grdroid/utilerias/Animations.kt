/*
 * Shows or hides a view by animating its layout height between a collapsed size and the height its
 * content needs. expand and collapse run the ExpandAnimation and CollapseAnimation view
 * animations, with a duration that grows with the height. expand_2 and collapse_2 instead drive a
 * ValueAnimator that writes the height on every frame for a fixed 300 ms, and their listeners
 * restore WRAP_CONTENT or hide the view when it finishes. The expand variants measure the view
 * first, while the collapse variants reuse measuredHeight from the last layout pass.
 */
package com.tallevel.grdroid.utilerias

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

object Animations {
    
    /**
     * Anima la expansión de una vista de forma sencilla
     */
    fun expand(v: View){
        // The view must already have a parent View, because the parent's width is used as the
        // exact width for measuring.
        val parent = v.parent as View
        val matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec((parent).width, View.MeasureSpec.EXACTLY)
        val wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // Measuring at the parent's width with an unspecified height gives the height the content
        // wants, which becomes the end point of the animation.
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        val targetHeight = v.measuredHeight

        // Starting at one pixel before the view becomes visible keeps it from showing at full
        // height before the first frame.
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        val a: Animation = ExpandAnimation(v, targetHeight)
        // The duration is one millisecond per dp, so a 300 px target at density 2.0 runs for 150
        // ms.
        a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    /**
     * Anima el colapso de una vista de forma sencilla
     */
    fun collapse(v: View) {
        // An unmeasured view has a height of 0 here, which gives a zero-length animation.
        val initialHeight = v.measuredHeight
        val a: Animation = CollapseAnimation(v, initialHeight)
        a.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }

    fun expand_2(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val valueAnimatorInt = ValueAnimator.ofInt(1, v.measuredHeight)
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        valueAnimatorInt.addUpdateListener { animation: ValueAnimator ->
            v.layoutParams.height = animation.animatedValue as Int
            v.requestLayout()
        }
        valueAnimatorInt.addListener(ExpandAnimatorListener(v))
        valueAnimatorInt.duration = 300
        // OvershootInterpolator lets the height briefly pass the measured height, and
        // ExpandAnimatorListener then sets WRAP_CONTENT at the end.
        valueAnimatorInt.interpolator = OvershootInterpolator()
        valueAnimatorInt.start()
    }

    fun collapse_2(v: View) {
        // The duration stays at 300 ms whatever the height, unlike collapse.
        val valueAnimatorInt = ValueAnimator.ofInt(v.measuredHeight, 0)
        valueAnimatorInt.addUpdateListener { animation: ValueAnimator ->
            v.layoutParams.height = animation.animatedValue as Int
            v.requestLayout()
        }
        valueAnimatorInt.addListener(CollapseAnimatorListener(v))
        valueAnimatorInt.duration = 300
        valueAnimatorInt.interpolator = DecelerateInterpolator()
        valueAnimatorInt.start()
    }
}
