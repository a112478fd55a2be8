/*
 * Groups the media items of a print section's pages into the caller's map, keyed by page number
 * text. Each pagina start tag begins a fresh list and each media start tag appends a new
 * ImpresaMedia to it; the numPag end tag stores that list under its trimmed text, and media after
 * numPag still land in the same list.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.noticiasplay.objects.ImpresaMedia
import org.xml.sax.Attributes

/**
 * Multimedia de las paginas de una seccion impresa ({fecha}/{idSeccion}M.xml), por numero de
 * pagina: <multimedia><pagina><numPag>3</numPag><media><tipo/><titulo/><url/></media>...
 * </pagina>...</multimedia>.
 */
class ImpresaMMediaHandler(private val media: MutableMap<String, List<ImpresaMedia>>) : ContentHandlerBaseImpl() {
    private var lista: MutableList<ImpresaMedia> = ArrayList()
    private var item: ImpresaMedia? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
        if (localName.equals(TAG_PAGINA, ignoreCase = true)) {
            lista = ArrayList()
        } else if (localName.equals(TAG_MEDIA, ignoreCase = true)) {
            item = ImpresaMedia().also { lista.add(it) }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        val value = sb.toString().trim()
        when {
            // The key is the text as written, so "3" and "03" are different pages; a repeated page
            // number replaces the earlier list.
            localName.equals(TAG_NUMPAG, ignoreCase = true) -> media[value] = lista
            // After a media closes, tipo, titulo or url tags have no item to fill until the next
            // media opens.
            localName.equals(TAG_MEDIA, ignoreCase = true) -> item = null
            localName.equals(TAG_TIPO, ignoreCase = true) -> item?.tipo = value
            localName.equals(TAG_TITULO, ignoreCase = true) -> item?.titulo = value
            localName.equals(TAG_URL, ignoreCase = true) -> item?.url = value
        }
    }

    companion object {
        private const val TAG_PAGINA = "pagina"
        private const val TAG_MEDIA = "media"
        private const val TAG_NUMPAG = "numPag"
        private const val TAG_TIPO = "tipo"
        private const val TAG_TITULO = "titulo"
        private const val TAG_URL = "url"
    }
}
