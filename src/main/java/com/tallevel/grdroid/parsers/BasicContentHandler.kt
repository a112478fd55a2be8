package com.tallevel.grdroid.parsers

import android.content.ContentValues

/**
 * Puts the text of every element without child elements in values, under the element's local
 * name: <r><resultado>true</resultado></r> gives resultado=true. A repeated name keeps the last.
 */
class BasicContentHandler(private val values: ContentValues) : ContentHandlerBaseImpl() {
    private var hoja = false

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: org.xml.sax.Attributes?) {
        sb?.setLength(0)
        hoja = true
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (hoja) values.put(if (localName.isNullOrEmpty()) qName else localName, sb.toString().trim())
        hoja = false
    }
}
