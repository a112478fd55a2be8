/*
 * Builds Comentario objects from a comments XML feed and appends them to the caller's list in
 * document order. A comentario start tag opens a new object, child end tags fill its fields from
 * the trimmed text gathered since the last start tag (texto goes to the comentario field), and the
 * closing comentario tag adds it to the list and clears it.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.noticiasplay.objects.Comentario
import org.xml.sax.Attributes

/**
 * Comentarios de una nota, en orden:
 * <comentarios><comentario><consecutivo/><nombre/><localidad/><fecha/><hora/><texto/><tipowss/>
 * </comentario>...</comentarios>.
 */
class ComentariosContentHandler(private val comentarios: MutableList<Comentario>) : ContentHandlerBaseImpl() {
    private var comentario: Comentario? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
        if (localName.equals(TAG_COMENTARIO, ignoreCase = true)) comentario = Comentario()
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // End tags outside a comentario, including the outer comentarios, are ignored.
        val c = comentario ?: return
        val value = sb.toString().trim()
        when (findTag(TAGS, localName)) {
            0 -> {
                comentarios.add(c)
                comentario = null
            }
            1 -> c.consecutivo = value
            2 -> c.nombre = value
            3 -> c.localidad = value
            4 -> c.fecha = value
            5 -> c.hora = value
            6 -> c.comentario = value
            7 -> c.tipoWSS = value
        }
    }

    companion object {
        private const val TAG_COMENTARIO = "comentario"
        private val TAGS = arrayOf(TAG_COMENTARIO, "consecutivo", "nombre", "localidad", "fecha", "hora", "texto", "tipowss")
    }
}
