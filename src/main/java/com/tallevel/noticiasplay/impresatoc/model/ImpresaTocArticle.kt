/*
 * One article of the print-edition contents: its title and its content text.
 */
package com.tallevel.noticiasplay.impresatoc.model

data class ImpresaTocArticle(val title: String, val content: String)
