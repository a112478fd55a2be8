/*
 * A view animation that shrinks a view's height from initialHeight toward 0 as time passes, and
 * sets the view to GONE on the final frame instead of writing a height.
 */
package com.tallevel.grdroid.utilerias

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class CollapseAnimation(private val v: View, private val initialHeight: Int) : Animation() {
    override fun willChangeBounds(): Boolean {
        return true
    }

    //interpolatedTime obtiene el tiempo transcurrido (0.0 a 1.0) hasta que completa la animación.
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime == 1f) {
            v.visibility = View.GONE
        } else {
            // For example, initialHeight 200 at time 0.25 gives 200 − 50 = 150.
            v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
            v.requestLayout()
        }
    }
}
