/*
 * SAX handler that copies the text of three response elements into a ComentariosAgregar. The
 * buffer is cleared at every start tag. At every end tag it is read and trimmed, and the tag name
 * picks which field receives it.
 */
package com.tallevel.noticiasplay.objects

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * Respuesta al enviar un comentario: <estatus>1</estatus>, <vetado>aviso</vetado>,
 * <palabrotas>aviso</palabrotas>, en cualquier nivel.
 */
class ComentarioAgregadoContentHandler(private val comentario: ComentariosAgregar?) : ContentHandlerBaseImpl() {

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // With a null target the document is still parsed, but nothing is recorded.
        val c = comentario ?: return
        val value = sb.toString().trim()
        // The indices follow the order of TAGS, so reordering that array changes which field each
        // tag fills.
        when (findTag(TAGS, localName)) {
            0 -> c.estatus = value
            1 -> c.vetado = value
            2 -> c.palabrotas = value
        }
    }

    companion object {
        private val TAGS = arrayOf("estatus", "vetado", "palabrotas")
    }
}
