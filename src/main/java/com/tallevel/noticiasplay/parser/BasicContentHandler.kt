package com.tallevel.noticiasplay.parser

/**
 * Texto de cada elemento por nombre (p. ej. timestamp.xml de la edicion impresa): el mismo
 * handler de grdroid.
 */
typealias BasicContentHandler = com.tallevel.grdroid.parsers.BasicContentHandler
