/*
 * Fills the given list as SAX events arrive. startElement opens a Video at each <video>,
 * characters buffers text, and endElement stores the trimmed text in the field that the element
 * names, adding the Video to the list at </video>. Elements are matched by local name, so fields
 * are only read with a namespace-aware parser.
 */
package com.tallevel.grdroid.media

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the discover XML into videos: each <video> holds child elements named after the Video
 * fields, e.g. <video><idVideo>7</idVideo><titulo>..</titulo><urlVideo>..</urlVideo></video>.
 */
class DiscoverContentHandler(private val videos: MutableList<Video>) : DefaultHandler() {
    private val sb = StringBuilder()
    private var video: Video? = null

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
        // Clearing at each start tag drops the whitespace between tags, so each element sees only
        // its own text.
        sb.setLength(0)
        if (localName == "video") video = Video()
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // Elements outside a <video> are ignored.
        val v = video ?: return
        val s = sb.toString().trim()
        // For example, <idVideo>x</idVideo> stores 0, and unreadable tipoVideo text becomes
        // TYPE_UNDEFINED. libre is true only when the text equals MediaVideo.ENABLED.
        when (localName) {
            "video" -> {
                videos.add(v)
                video = null
            }
            "idVideo" -> v.setIdVideo(s.toIntOrNull() ?: 0)
            "titulo" -> v.setTitulo(s)
            "resumen" -> v.setResumen(s)
            "urlImagen" -> v.setUrlImagen(s)
            "urlVideo" -> v.setUrlVideo(s)
            "providerIdVideo" -> v.setProviderIdVideo(s)
            "tipoVideo" -> v.setTipoVideo(s.toIntOrNull() ?: MediaVideo.TYPE_UNDEFINED)
            "urlCompartir" -> v.setUrlCompartir(s)
            "urlCanonica" -> v.setUrlCanonica(s)
            "tipowss" -> v.setTipowss(s)
            "libre" -> v.setLibre(s == MediaVideo.ENABLED)
            "is3idfp" -> v.setIs3idfp(s)
            "is3fechapub" -> v.setIs3fechapub(s)
            "programa" -> v.setPrograma(s)
            "idPrograma" -> v.setIdPrograma(s)
            "idCanal" -> v.setIdCanal(s)
            "urlDiscover" -> v.setUrlDiscover(s)
        }
        sb.setLength(0)
    }
}
