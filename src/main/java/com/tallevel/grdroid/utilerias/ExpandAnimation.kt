/*
 * A view animation that grows a view's height in step with time, from 0 to targetHeight, and
 * switches to WRAP_CONTENT on the final frame so the view can later resize with its content.
 */
package com.tallevel.grdroid.utilerias

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandAnimation(private val v: View, private val targetHeight: Int) : Animation() {
    override fun willChangeBounds(): Boolean {
        return true
    }

    //interpolatedTime obtiene el tiempo transcurrido (0.0 a 1.0) hasta que completa la animación.
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        v.layoutParams.height = if (interpolatedTime == 1f)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            (targetHeight * interpolatedTime).toInt()
        v.requestLayout()
    }
}
