/*
 * Turns a print-edition groups XML into ImpresaGrupo objects, each with its list of Issue entries,
 * appended to the caller's list in document order. Start tags create and attach objects at once,
 * so a grupo or edicion is already listed before its fields are read; the fecha and url end tags
 * then fill the current issue.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import org.xml.sax.Attributes

/**
 * Grupos de ediciones impresas:
 * <grupos><grupo><edicion><fecha>20240115</fecha><url>.../index.xml</url></edicion>...</grupo></grupos>.
 * La primera edicion del primer grupo es la de hoy.
 */
class GruposImpresaHandler(private val grupos: MutableList<ImpresaGrupo>) : ContentHandlerBaseImpl() {
    private var grupo: ImpresaGrupo? = null
    private var issue: ImpresaGrupo.Issue? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.setLength(0)
        if (localName.equals(TAG_GRUPO, ignoreCase = true)) {
            // Each group starts with an empty issue list, so a grupo with no ediciones still
            // appears with an empty list.
            grupo = ImpresaGrupo().also { it.issues = ArrayList(); grupos.add(it) }
        } else if (localName.equals(TAG_EDICION, ignoreCase = true)) {
            // An edicion that comes before any grupo is created but attached to nothing.
            issue = ImpresaGrupo.Issue().also { grupo?.issues?.add(it) }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        val value = sb.toString().trim()
        when {
            localName.equals(TAG_FECHA, ignoreCase = true) -> issue?.fecha = value
            localName.equals(TAG_URL, ignoreCase = true) -> issue?.issueUrl = value
        }
    }

    companion object {
        private const val TAG_GRUPO = "grupo"
        private const val TAG_EDICION = "edicion"
        private const val TAG_FECHA = "fecha"
        private const val TAG_URL = "url"
    }
}
