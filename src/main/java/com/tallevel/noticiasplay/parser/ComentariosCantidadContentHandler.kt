/*
 * Reads a comment count from XML with SAX: each start tag empties the text buffer, and each
 * closing totalComentarios tag stores its text as an int in the given ComentariosCantidad, so when
 * the tag appears more than once the last one wins.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.ComentariosCantidad
import org.xml.sax.Attributes

/**
 * Total de comentarios de una nota: <totalComentarios>12</totalComentarios>, en cualquier nivel.
 */
class ComentariosCantidadContentHandler(private val cantidad: ComentariosCantidad) : ContentHandlerBaseImpl() {

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_TOTAL, ignoreCase = true)) {
            cantidad.totalComentarios = Utilities.coarseInt(sb.toString(), 0)
        }
    }

    companion object {
        private const val TAG_TOTAL = "totalComentarios"
    }
}
