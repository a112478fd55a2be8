package com.tallevel.grdroid.parsers

import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler base: every callback is a no-op except characters, which collects the text in sb.
 * Subclasses clear sb when an element starts and read it when it ends.
 */
open class ContentHandlerBaseImpl : DefaultHandler() {
    protected var sb: StringBuilder? = StringBuilder()

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb?.append(ch, start, length)
    }

    /** Position of tag in tags, ignoring case; -1 when it is not there. */
    protected fun findTag(tags: Array<out String?>, tag: String?): Int =
        tags.indexOfFirst { it.equals(tag, ignoreCase = true) }
}
