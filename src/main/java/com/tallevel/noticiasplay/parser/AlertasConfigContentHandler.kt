/*
 * Reads an alert settings document with SAX and fills an `AlertasConfig` from the attributes of
 * the `plaza`, `tiempo`, `habilitado` and `breakingNews` elements. It also builds
 * `AlertaPersonalizada` objects from `alerta` elements. Document order matters. An `alerta` is
 * added to a list only if an `alertasPersonalizadas` element has opened one before it. Each
 * `secciones` element attaches to the most recent `alerta`. All values come from attributes;
 * element text is never read. `endDocument` clears the config reference, so the handler writes
 * nothing to it afterwards.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.AlertaPersonalizada
import com.tallevel.noticiasplay.objects.AlertasConfig
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class AlertasConfigContentHandler(config: AlertasConfig?) : ContentHandlerBaseImpl() {
    /**
     * Holds the caller's config, or a new one when null was passed. It becomes null once
     * `endDocument` runs.
     */
    private var config: AlertasConfig?
    private var lstAlertasPersonalizadas: MutableList<AlertaPersonalizada>? = null
    /**
     * The most recently read `alerta`. Section ids from `secciones` elements are added to it.
     */
    private var ap: AlertaPersonalizada? = null

    init {
        this.config = config ?: AlertasConfig()
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
    }

    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        // Empties the inherited text buffer at every element start, so no characters from an
        // earlier element are carried over.
        if (sb != null) {
            sb!!.delete(0, sb!!.length)
        }
        // Element names are matched case-sensitively, and unknown elements fall through without
        // effect. Attribute names are matched case-insensitively by `findAttrib`.
        when (localName) {
            PLAZA -> {
                if (config != null) {
                    config!!.setIdPlaza(findAttrib(ATTR_ID, atts))
                }
            }
            // The fallback passed to `Utilities.coarseInt` for `dias` here is 127, while `alerta`
            // uses 0. The start and end times are stored as the raw attribute strings, or as empty
            // strings when missing.
            TIEMPO -> {
                if (config != null) {
                    config!!.setDias(
                        Utilities.coarseInt(
                            findAttrib(ATTR_DIAS, atts),
                            127
                        )
                    )
                }
                if (config != null) {
                    config!!.setStartTime(findAttrib(ATTR_HORA_INICIAL, atts))
                }
                if (config != null) {
                    config!!.setEndTime(findAttrib(ATTR_HORA_FINAL, atts))
                }
            }
            HABILITADO -> {
                if (config != null) {
                    config!!.setAlertasEnabled(findAttrib(ATTR_ESTADO, atts))
                }
            }
            BREAKING_NEWS -> {
                if (config != null) {
                    config!!.setBreakingNews(findAttrib(ATTR_HABILITADO, atts))
                }
            }
            // A second `alertasPersonalizadas` element starts a fresh list and hands it to the
            // config. `alerta` entries read after that go into the new list.
            ALERTAS_PERSONALIZADAS -> {
                lstAlertasPersonalizadas = ArrayList<AlertaPersonalizada>()
                config!!.setLstAlertasPersonalizadas(lstAlertasPersonalizadas)
            }
            // Each `alerta` becomes one object. `idAlerta` and `dias` are converted with a
            // fallback of 0, and dates and the search criterion are kept as raw strings. The
            // object becomes `ap` even when no list exists yet, so its sections are still
            // collected.
            ALERTA -> {
                val personalizacionAlerta: AlertaPersonalizada =
                    AlertaPersonalizada(Utilities.coarseInt(findAttrib(ATTR_ID_ALERTA, atts), 0))
                personalizacionAlerta.setDias(
                    Utilities.coarseInt(
                        findAttrib(ATTR_DIAS, atts),
                        0
                    )
                )
                personalizacionAlerta.setStartDateTime(findAttrib(ATTR_FECHA_INICIAL, atts))
                personalizacionAlerta.setEndDateTime(findAttrib(ATTR_FECHA_FINAL, atts))
                personalizacionAlerta.setCriterioBusqueda(findAttrib(ATTR_CRITERIO, atts))
                // The flag is true only for the exact string "1". For example, "1" gives true,
                // while "true", "0" or a missing attribute (empty string) give false.
                personalizacionAlerta.setHabilitado(STR_HABILITADO == findAttrib(
                    ATTR_HABILITADO, atts
                ))
                if (lstAlertasPersonalizadas != null) {
                    lstAlertasPersonalizadas!!.add(personalizacionAlerta)
                }
                ap = personalizacionAlerta
            }
            SECCIONES -> {
                // A `secciones` element that appears before any `alerta` is ignored. After that,
                // sections go to the last `alerta` read, even one from an earlier list.
                if (ap != null) {
                    ap!!.addSeccion(findAttrib(ATTR_ID_SECCION, atts))
                }
            }
        }
    }

    private fun saveValues(tag: String, atts: Attributes) {
        val idTag = findTag(TAGS, tag)
        when (idTag) {
            TAG_PLAZA -> if (config != null) {
                config!!.setIdPlaza(findAttrib(ATTR_ID, atts))
            }
            TAG_TIEMPO -> {
                if (config != null) {
                    config!!.setDias(
                        Utilities.coarseInt(
                            findAttrib(ATTR_DIAS, atts),
                            127
                        )
                    )
                }
                if (config != null) {
                    config!!.setStartTime(findAttrib(ATTR_HORA_INICIAL, atts))
                }
                if (config != null) {
                    config!!.setEndTime(findAttrib(ATTR_HORA_FINAL, atts))
                }
            }
            TAG_HABILITADO -> if (config != null) {
                config!!.setAlertasEnabled(findAttrib(ATTR_ESTADO, atts))
            }
            TAG_BREAKING -> if (config != null) {
                config!!.setBreakingNews(findAttrib(ATTR_HABILITADO, atts))
            }
        }
    }

    /**
     * Clearing the reference makes the null checks above skip the config setters for any later
     * events.
     */
    @Throws(SAXException::class)
    override fun endDocument() {
        config = null
    }

    /**
     * Returns the value of the first attribute whose local name matches, ignoring case. It returns
     * an empty string when none matches, which the callers store or convert as-is.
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

    companion object {
        private const val TIEMPO = "tiempo"
        private const val PLAZA = "plaza"
        private const val HABILITADO = "habilitado"
        private const val ALERTAS_PERSONALIZADAS = "alertasPersonalizadas"
        private const val ALERTA = "alerta"
        private const val SECCIONES = "secciones"
        private const val BREAKING_NEWS = "breakingNews"
        private const val ATTR_ID = "id"
        private const val ATTR_DIAS = "dias"
        private const val ATTR_HORA_INICIAL = "horaInicial"
        private const val ATTR_HORA_FINAL = "horaFinal"
        private const val ATTR_ESTADO = "estado"
        private const val ATTR_HABILITADO = "habilitado"
        private const val ATTR_ID_ALERTA = "idAlerta"
        private const val ATTR_FECHA_INICIAL = "fechaInicial"
        private const val ATTR_FECHA_FINAL = "fechaFinal"
        private const val ATTR_CRITERIO = "criterio"
        private const val ATTR_ID_SECCION = "idSeccion"
        /**
         * Compared with `==` against the `habilitado` attribute of `alerta`, so only this exact
         * text enables an alert.
         */
        private const val STR_HABILITADO = "1"
        private const val TAG_PLAZA = 0
        private const val TAG_TIEMPO = 1
        private const val TAG_HABILITADO = 2
        private const val TAG_BREAKING = 3
        private val TAGS: Array<String> = arrayOf(PLAZA, TIEMPO, HABILITADO, BREAKING_NEWS)
    }
}
