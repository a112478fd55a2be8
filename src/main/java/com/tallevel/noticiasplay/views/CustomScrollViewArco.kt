/*
 * A NestedScrollView that declines every touch in its own onTouchEvent and exposes its layout
 * height as sVHeight.
 */
package com.tallevel.noticiasplay.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 *
 * NestedScrollView que ignora los eventos táctiles y permite ajustar su altura.
 *
 */
class CustomScrollViewArco : NestedScrollView
{
    constructor(context: Context?) : super(context!!)
    {

    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    {

    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)
    {

    }

    override fun onTouchEvent(ev: MotionEvent) = false

    var sVHeight: Int
        get()
        {
            val layoutParams = getLayoutParams()
            // Gives 0 before the view has layout params; otherwise the raw height, which may be a
            // negative size constant such as MATCH_PARENT.
            return layoutParams?.height ?: 0
        }
        set(height)
        {
            val layoutParams = getLayoutParams()
            // Without layout params the new height is dropped without effect.
            if (layoutParams != null)
            {
                layoutParams.height = height
                requestLayout()
            }
        }
}
