package com.tallevel.grdroid.playbilling

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl

/** La respuesta del registro de una compra: el texto de cada elemento, por su nombre (p. ej. TicketId). */
class RegisterPurchase(val respuesta: Map<String, String>) : ContentHandlerBaseImpl() {

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: org.xml.sax.Attributes?) {
        sb?.setLength(0)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val texto = sb.toString().trim()
        if (texto.isNotEmpty()) (respuesta as MutableMap<String, String>)[if (localName.isNullOrEmpty()) qName!! else localName] = texto
        sb?.setLength(0)
    }
}
