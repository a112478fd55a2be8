package com.tallevel.noticiasplay.fragments

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Assigns one span to any requested position.
 */
internal class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    /**
     * Every position takes one span, so a row holds as many items as the grid's span count.
     */
    override fun getSpanSize(position: Int): Int = 1
}
