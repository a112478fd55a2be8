/*
 * Builds the printed-edition section list from a SAX stream: each seccion element adds a numbered
 * ImpresaSeccion to secciones, each paginas element attaches a new page list to the current
 * section, and each pagina element appends an ImpresaPagina to that list. Element text is routed
 * at end tags by two flags, isPagina first and then isSeccion, to setPaginaValue, setSeccionValue
 * or setMainValue. A top-level id sets idPublicacion, which is stamped only on sections started
 * after it, so it has to come before the sections. An appnexus element collects three ids, filled
 * by c, r and b, and stores them on the current section when it closes.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.utilities.Utils
import org.xml.sax.Attributes

class SeccionEIContentHandler(secciones: MutableList<ImpresaSeccion>?) : ContentHandlerBaseImpl() {
    private var seccion: ImpresaSeccion? = null
    private var pagina: ImpresaPagina? = null
    private var nexusIds: Array<String?>? = null
    /**
     * When the caller passes a list, sections are appended to that same list, so the caller sees
     * the results; a null argument gets a fresh list that only this handler holds.
     */
    private val secciones: MutableList<ImpresaSeccion> = secciones ?: ArrayList<ImpresaSeccion>()

    private var paginas: MutableList<ImpresaPagina?>? = null
    private var isSeccion: Boolean = false
    private var isPagina: Boolean = false
    private var idPublicacion: Int = 0
    /**
     * Running position for sections, starting at 0 and raised once per seccion tag, so the third
     * section gets posicion 2.
     */
    private var index = 0
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clears the text buffer so the value read in endElement holds only text that came after
        // this start tag.
        sb?.delete(0, sb!!.length)
        if (localName.equals(TAG_SECCION, ignoreCase = true)) {
            this.seccion = ImpresaSeccion()
            this.seccion!!.setIdPublicacion(idPublicacion)
            this.seccion!!.posicion = index++
            this.secciones.add(this.seccion!!)
            this.isSeccion = true
        } else if (localName.equals(TAG_PAGINAS, ignoreCase = true)) {
            this.paginas = ArrayList()
            this.seccion?.paginas = this.paginas
            this.isPagina = true
        } else if (localName.equals(TAG_PAGINA, ignoreCase = true)) {
            this.pagina = ImpresaPagina()
            // Copies the section id as parsed so far, so the section's id element must close
            // before its paginas for the page to carry that id.
            this.pagina!!.idSeccion = this.seccion?.id
            this.paginas?.add(this.pagina)
        } else if (localName.equals(TAG_NEXUS, ignoreCase = true)) {
            // Three slots for the c, r and b values; any value not sent stays an empty string.
            this.nexusIds = arrayOf<String?>("", "", "")
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // isSeccion is cleared only when the whole secciones list closes, not at each seccion, so
        // fields of later sections are still routed to setSeccionValue.
        if (localName.equals(TAG_SECCIONES, ignoreCase = true)) {
            this.isSeccion = false
        } else if (localName.equals(TAG_PAGINAS, ignoreCase = true)) {
            this.isPagina = false
        } else if (localName.equals(TAG_NEXUS, ignoreCase = true)) {
            val ids = this.nexusIds
            if (ids != null) {
                seccion?.nexusIds = ids
            }
        } else {
            // isPagina is tested first, so inside paginas shared names such as libre, tipowss or
            // urlc set the page, not the section.
            if (this.isPagina) {
                this.setPaginaValue(
                    localName,
                    if (this.sb != null) this.sb.toString() else ""
                )
            } else if (this.isSeccion) {
                this.setSeccionValue(
                    localName,
                    if (this.sb != null) this.sb.toString() else ""
                )
            } else {
                this.setMainValue(
                    localName,
                    if (this.sb != null) this.sb.toString() else ""
                )
            }
        }
    }

    private fun setPaginaValue(key: String, value: String) {
        // The branch constants follow the order of TAGS_PAGINA; a name with no branch here, such
        // as tabloide, leaves the page unchanged.
        when (findTag(TAGS_PAGINA, key)) {
            T_P_NUMPAG -> pagina?.setNumPag(value)
            T_P_THUMBURL -> pagina?.thumbUrl = (value)
            T_P_IS3FECHA -> pagina?.infostatsFechapub = (value)
            T_P_IS3IDFP -> pagina?.infostatsIdfp = (value)
            T_P_THUMBURLGDE -> pagina?.thumbUrlGde = (value)
            T_P_PDFURL -> pagina?.urlPDF = (value)
            T_P_INTERACTIVA -> pagina?.urlInteractiva = (value)
            T_P_NUMNOTAS -> pagina?.cantArticulos =
                Utilities.coarseInt(value, 0)

            T_P_LIBRE -> pagina?.setLibre(value)
            T_P_TIPOWSS -> pagina?.tipoWss = (value)
            T_P_URL_CANONICA -> pagina?.urlCanonica = (value)
        }
    }

    private fun setSeccionValue(key: String, value: String) {
        val index = findTag(TAGS_SECCION, key)
        when (index) {
            T_S_NOMBRE -> seccion?.nombre = (value)
            T_S_LIBRE -> seccion?.setLibre(value)
            T_S_URLIMG -> seccion?.urlImgPortada = (value)
            T_S_ID -> seccion?.id = (value)
            T_S_FECHA -> seccion?.fechaPublicacion = (value)
            T_S_PAGINASUNIDAS -> seccion?.setPaginasUnidas(value)
            // aspecto must be a decimal string; toFloat throws NumberFormatException otherwise,
            // which ends the parse.
            T_S_ASPECTO -> seccion?.aspect = (value.toFloat())
            T_S_CORTAR -> seccion?.setCortar(value)
            // c, r and b fill slots 0, 1 and 2 of the array made at the appnexus start tag; with
            // no such array yet, these calls do nothing.
            T_S_C -> this.nexusIds?.set(0, value)
            T_S_R -> this.nexusIds?.set(1, value)
            T_S_B -> this.nexusIds?.set(2, value)
            T_URL_CANONICA -> seccion?.urlCanonica = value
            T_S_LIBREREG -> seccion?.setLibreReg(value)
            // The value must be an integer string; toInt throws on anything else.
            T_S_BROWSING_BEHAVIOR ->         seccion?.setBrowsingBehaviorToShow(value.toInt())
        }
    }

    private fun setMainValue(key: String, value: String) {
        val index = findTag(TAGS_MAIN, key)
        if (index == T_MAIN_ID) {
            // Lowercasing makes the match case-insensitive, so HOY gives 0; any other value leaves
            // idPublicacion as it was, which starts at 0.
            when (value.lowercase(Utils.LOCALE_MX)) {
                TYPE_MONTH -> this.idPublicacion = 2
                TYPE_TODAY -> this.idPublicacion = 0
                TYPE_WEEK -> this.idPublicacion = 1
            }
        }
    }

    companion object {
        private const val TYPE_WEEK = "semana"
        private const val TYPE_TODAY = "hoy"
        private const val TYPE_MONTH = "mes"

        //Main
        private const val T_MAIN_ID = 0
        private const val T_MAIN_DESCRIPTION = 1

        //Seccion
        private const val T_S_NOMBRE = 0
        /**
         * Indices with no branch in setSeccionValue (1 to 3, 9, 11, 12, 14 and 15) stand for names
         * whose values are ignored.
         */
        private const val T_S_NOMBRE_ORIGINAL = 1
        private const val T_S_NOMBREOAS = 2
        private const val T_S_PLAZA = 3
        private const val T_S_ID = 4
        private const val T_S_FECHA = 5
        private const val T_S_PAGINASUNIDAS = 6
        private const val T_S_ASPECTO = 7
        private const val T_S_CORTAR = 8
        private const val T_S_PERIODICIDAD = 9
        private const val T_S_LIBRE = 10
        private const val T_S_MOSTRAR = 11
        private const val T_S_TIPOWSS = 12
        private const val T_S_URLIMG = 13
        private const val T_S_INTERACTIVA = 14
        private const val T_S_PORTADAHXH = 15
        private const val T_S_C = 16
        private const val T_S_R = 17
        private const val T_S_B = 18
        private const val T_URL_CANONICA = 19
        private const val T_S_BROWSING_BEHAVIOR = 20
        private const val T_S_LIBREREG = 21

        //Pagina
        private const val T_P_NUMPAG = 0
        private const val T_P_THUMBURL = 1
        private const val T_P_IS3FECHA = 2
        private const val T_P_IS3IDFP = 3
        private const val T_P_THUMBURLGDE = 4
        private const val T_P_PDFURL = 5
        private const val T_P_INTERACTIVA = 6
        private const val T_P_NUMNOTAS = 7
        private const val T_P_TABLOIDE = 8
        private const val T_P_LIBRE = 9
        private const val T_P_TIPOWSS = 10
        private const val T_P_URL_CANONICA = 11

        private const val TAG_SECCIONES = "secciones"
        private const val TAG_SECCION = "seccion"
        private const val TAG_PAGINAS = "paginas"
        private const val TAG_PAGINA = "pagina"

        private const val TAG_NEXUS = "appnexus"

        private val TAGS_MAIN: Array<String?> = arrayOf("id", "descripcion")
        /**
         * Each name's position must equal its T_S_ constant, so inserting a name here shifts every
         * later mapping.
         */
        private val TAGS_SECCION: Array<String> = arrayOf(
            "nombre",
            "nombreOriginal",
            "nombreoas",
            "plaza",
            "id",
            "fechaPubl",
            "paginasunidas",
            "aspecto",
            "cortar",
            "periodicidad",
            "libre",
            "mostrarTextoLibre",
            "tipowss",
            "urlImgPortada",
            "portadaInteractiva",
            "portadaHxH",
            "c",
            "r",
            "b",
            "urlc",
            "BrowsingBehaviorToShow",
            "libreReg"
        )

        private val TAGS_PAGINA: Array<String?> = arrayOf(
            "numPag",
            "thumbUrl",
            "is3fechapub",
            "is3idfp",
            "thumbUrlGde",
            "pdfUrl",
            "interactivaUrl",
            "numNotas",
            "tabloide",
            "libre",
            "tipowss",
            "urlc"
        )
    }
}
