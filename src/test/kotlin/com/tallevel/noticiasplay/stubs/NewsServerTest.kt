package com.tallevel.noticiasplay.stubs

import android.content.ContentValues
import com.tallevel.grshare.ConfigParser as ShareConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/** The app's own parsers read what the news stand-in server serves. */
@RunWith(RobolectricTestRunner::class)
class NewsServerTest {
    private val server = NewsServerStub

    private fun sax(xml: String, handler: ContentHandler) {
        val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
        reader.contentHandler = handler
        reader.parse(InputSource(StringReader(xml)))
    }

    @Test
    fun shareConfigPointsBackAtTheServer() {
        val types = HashMap<String, List<ContentValues>>()
        sax(server.get("/share/config.xml"), ShareConfigParser(types))
        assertEquals(ShareConfigParser.TAGS_CONTENT.toSet(), types.keys)
        val email = types["articulo"]!!.first { it.getAsString(ShareConfigParser.KEY_NAME) == "email" }
        assertTrue(email.getAsString("url").startsWith(server.base))
    }
}
