/*
 * Builds ImpresaPagina objects, each with its ImpresaArticulo list, from one print section XML and
 * appends them to the caller's list. Three fields track the position: the section id, the open
 * page and the open article. Start tags create and attach pages and articles at once, copying the
 * section id and page number known at that moment; end tags fill fields of the innermost open
 * object.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import com.tallevel.noticiasplay.objects.ImpresaPagina
import org.xml.sax.Attributes

/**
 * Notas de las paginas de una seccion impresa ({fecha}/{idSeccion}.xml):
 * <seccion><id>deportes</id><pagina><numPag>1</numPag><articulo><id/><titulo/><autor/><balazo/>
 * <fechahora/><contenido/><tipowss/><is3idfp/><is3fechapub/><libre/><imagen/><thumbnail/>
 * </articulo>...</pagina>...</seccion>.
 * Cada nota toma el id de la seccion y el numPag de su pagina, que deben ir antes de ella.
 */
class PaginasEIContentHandler(private val paginas: MutableList<ImpresaPagina>) : ContentHandlerBaseImpl() {
    private var idSeccion: String? = null
    private var pagina: ImpresaPagina? = null
    private var articulo: ImpresaArticulo? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
        if (localName.equals(TAG_PAGINA, ignoreCase = true)) {
            pagina = ImpresaPagina().also {
                it.idSeccion = idSeccion
                it.articulos = ArrayList()
                paginas.add(it)
            }
        } else if (localName.equals(TAG_ARTICULO, ignoreCase = true)) {
            val p = pagina
            articulo = ImpresaArticulo().also {
                it.idSeccion = idSeccion
                // The page number is copied when the article opens, not when it closes: an article
                // that opens before its page's numPag keeps the page's earlier value, and one
                // outside any page gets 0.
                it.idPagina = p?.numPag ?: 0
                p?.articulos?.add(it)
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        val value = sb.toString().trim()
        val a = articulo
        val p = pagina
        // The order of the tests sets the scope of a tag: an id inside an article is the article's
        // id, an id inside a page but outside any article is dropped, and only an id at section
        // level sets idSeccion.
        if (localName.equals(TAG_ARTICULO, ignoreCase = true)) {
            articulo = null
        } else if (localName.equals(TAG_PAGINA, ignoreCase = true)) {
            pagina = null
        } else if (a != null) {
            when (findTag(TAGS_ARTICULO, localName)) {
                0 -> a.idArticulo = value
                1 -> a.titulo = value
                2 -> a.autor = value
                3 -> a.balazo = value
                4 -> a.fechaHora = value
                5 -> a.contenido = value
                6 -> a.tipoWss = value
                7 -> a.infostatsIdfp = value
                8 -> a.infostatsFechapub = value
                9 -> a.setLibre(value)
                10 -> a.imgUrl = value
                11 -> a.thumbnailUrl = value
            }
        } else if (p != null) {
            // Inside a page but outside an article, only numPag is read; other page-level tags are
            // dropped.
            if (localName.equals(TAG_NUMPAG, ignoreCase = true)) p.setNumPag(value)
        } else if (localName.equals(TAG_ID, ignoreCase = true)) {
            idSeccion = value
        }
    }

    companion object {
        private const val TAG_PAGINA = "pagina"
        private const val TAG_ARTICULO = "articulo"
        private const val TAG_NUMPAG = "numPag"
        private const val TAG_ID = "id"

        /**
         * Positions match the when branches in endElement.
         */
        private val TAGS_ARTICULO = arrayOf(
            "id", "titulo", "autor", "balazo", "fechahora", "contenido", "tipowss",
            "is3idfp", "is3fechapub", "libre", "imagen", "thumbnail"
        )
    }
}
