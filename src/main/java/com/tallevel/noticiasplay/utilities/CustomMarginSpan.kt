package com.tallevel.noticiasplay.utilities

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

/**
 * Sangria de width pixeles en las primeras lines lineas del parrafo, para que el texto fluya junto
 * a una imagen.
 */
class CustomMarginSpan(private val lines: Int, private val width: Int) : LeadingMarginSpan.LeadingMarginSpan2 {

    override fun getLeadingMarginLineCount(): Int = lines

    override fun getLeadingMargin(first: Boolean): Int = if (first) width else 0

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout
    ) {
    }
}
