/*
 * Parses a server reply with SAX and copies the `tipo` and `mensaje` attributes of each
 * `respuesta` element into a `ResponseCustomAlert`. The handler uses the response passed to the
 * constructor, or a new one when null is passed.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.noticiasplay.objects.ResponseCustomAlert
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class AlertaPersonalizadaContentHandler(response: ResponseCustomAlert?) :
    ContentHandlerBaseImpl() {
    private val response: ResponseCustomAlert

    init {
        this.response = response ?: ResponseCustomAlert()
    }

    /**
     * Scans the attributes in order and returns the value of the first one whose local name
     * matches `name`, ignoring case, so `TIPO` also matches. It returns an empty string when no
     * attribute matches.
     */
    private fun findAttrib(name: String, atts: Attributes): String {
        val n = atts.length
        for (i in 0 until n) {
            if (atts.getLocalName(i).equals(name, ignoreCase = true)) {
                return atts.getValue(i)
            }
        }
        return ""
    }

    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        // Empties the inherited text buffer at every element start, so no characters from an
        // earlier element are carried over.
        if (sb != null) {
            sb!!.delete(0, sb!!.length)
        }
        // The element name is compared case-sensitively, and every other element is ignored. A
        // later `respuesta` overwrites the values set by an earlier one.
        if (TAG_RESPUESTA == localName) {
            val tipo = findAttrib(ATTR_TIPO, attributes)
            val mensaje = findAttrib(ATTR_MENSAJE, attributes)
            response.setTipo(tipo)
            response.setMensaje(mensaje)
            Log.d(
                TAG,
                TAG_RESPUESTA + " | " + ATTR_TIPO + ": " + tipo + " msj: " + mensaje
            )
        }
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {}

    companion object {
        private const val TAG = "AlertPersContentHandler"
        private const val TAG_RESPUESTA = "respuesta"
        private const val ATTR_TIPO = "tipo"
        private const val ATTR_MENSAJE = "mensaje"
    }
}
