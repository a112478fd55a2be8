/*
 * Feeds XML strings to ConfigParser through a namespace-aware SAX reader and checks the map it
 * fills: one key per content type under share, each holding a list with one ContentValues per
 * child element, keyed by that element's leaf names.
 */
package com.tallevel.grshare

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    private fun parse(xml: String): MutableMap<String, List<ContentValues>> {
        // ConfigParser writes into the map it is given, and this map is what parse returns.
        val types = HashMap<String, List<ContentValues>>()
        val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
        reader.contentHandler = ConfigParser(types)
        reader.parse(InputSource(StringReader(xml)))
        return types
    }

    @Test
    fun readsShareEntriesPerContentType() {
        val types = parse(
            """<share><articulo><facebook><appid>123</appid></facebook><email><asunto>Nota</asunto></email></articulo>
               <foto><whatsapp><texto>Mira</texto></whatsapp></foto></share>"""
        )
        assertEquals(setOf("articulo", "foto"), types.keys)
        val articulo = types["articulo"]!!
        assertEquals(2, articulo.size)
        assertEquals("123", articulo[0].getAsString("appid"))
        assertEquals("Nota", articulo[1].getAsString("asunto"))
        assertEquals("Mira", types["foto"]!![0].getAsString("texto"))
    }

    @Test
    fun repeatedTypeReplacesItsListAndEmptyElementsStoreNothing() {
        // VIDEO comes second and lands on key video as a single entry whose via is null: type
        // names are case-folded, the later type replaces the earlier list, and an empty element
        // stores no value.
        val types = parse("<share><video><twitter><via>a</via></twitter></video><VIDEO><generic><via></via></generic></VIDEO></share>")
        val video = types["video"]!!
        assertEquals(1, video.size)
        assertNull(video[0].getAsString("via"))
    }
}
