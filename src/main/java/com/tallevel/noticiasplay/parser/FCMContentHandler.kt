package com.tallevel.noticiasplay.parser

/**
 * Respuestas del servicio de notificaciones (idDispositivo, tipo...): el texto de cada elemento
 * por nombre, como BasicContentHandler.
 */
typealias FCMContentHandler = com.tallevel.grdroid.parsers.BasicContentHandler
