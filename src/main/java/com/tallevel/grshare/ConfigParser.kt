/*
 * A SAX content handler that turns the share configuration XML into a map from content type name
 * to its list of share entries. An element named in TAGS_CONTENT opens a new list under that name.
 * A later element named in TAGS_SHARE becomes a ContentValues entry in the current list, holding
 * its name under KEY_NAME. The text of any element that ends while an entry is current is stored
 * in that entry under the element's name. Names are matched by localName, ignoring case.
 */
package com.tallevel.grshare

import android.content.ContentValues
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

open class ConfigParser(types: MutableMap<String, List<ContentValues>>?) : ContentHandler {
    private val sb = StringBuilder()
    /**
     * Uses the caller's map when one is given, so results are written straight into it; otherwise
     * a new HashMap is used.
     */
    private val types: MutableMap<String, List<ContentValues>> = types ?: HashMap()
    private var typeContainer: MutableList<ContentValues>? = null
    private var container: ContentValues? = null

    /**
     * Búsqueda básica (case-insensitive).
     */
    protected fun findTag(tagGroup: Array<String>, tag: String?): Int {
        // A linear scan that returns the first case-insensitive match; a null tag matches nothing
        // and gives -1.
        for (i in tagGroup.indices) {
            if (tag.equals(tagGroup[i], ignoreCase = true)) {
                return i
            }
        }
        return -1
    }

    override fun setDocumentLocator(locator: Locator?) {
    }

    /**
     * Starts a content type list or a share entry for the element.
     */
    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
        // The buffer is cleared at every start tag, so only text after the most recent start tag
        // is kept.
        sb.delete(0, sb.length)

        val typeTag = findTag(TAGS_CONTENT, localName)
        if (typeTag >= 0) {
            typeContainer = ArrayList()
            // The key takes the array's spelling, so <Articulo> is stored as "articulo"; a
            // repeated content tag replaces the earlier list under that key.
            types[TAGS_CONTENT[typeTag]] = typeContainer!!
        } else if (findTag(TAGS_SHARE, localName) >= 0) {
            container = ContentValues().apply {
                // KEY_NAME keeps localName exactly as written in the XML, including its case.
                put(KEY_NAME, localName)
            }
            // A share element that appears before any content tag gets an entry that is not added
            // to any list.
            typeContainer?.add(container!!)
        }
    }

    /**
     * Stores the element text in the current share entry.
     */
    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // Elements with no text store nothing; otherwise the key is the element's own name, so
        // <url>x</url> inside a share element becomes url=x.
        if (sb.isNotEmpty()) {
            container?.put(localName, sb.toString())
        }
    }

    /**
     * Accumulates the element text.
     */
    override fun characters(ch: CharArray?, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun startDocument() {
    }

    override fun endDocument() {
    }

    override fun startPrefixMapping(prefix: String?, uri: String?) {
    }

    override fun endPrefixMapping(prefix: String?) {
    }

    override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) {
    }

    override fun processingInstruction(target: String?, data: String?) {
    }

    override fun skippedEntity(name: String?) {
    }

    companion object {
        const val KEY_NAME = "socialName"
        val TAGS_SHARE = arrayOf(
            "facebook", "twitter", "email", "whatsapp", "hangouts", "generic"
        )
        val TAGS_CONTENT = arrayOf(
            "articulo", "opinion", "foto", "video", "tv", "audio", "impresa",
            "busqueda", "web", "app", "denunciacom"
        )
    }
}
