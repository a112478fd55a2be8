/*
 * Feeds small inline XML documents through the app's SAX content handlers and checks the objects
 * they fill in: print-edition groups, pages and media, comments, comment counts, the reply to a
 * posted comment, and the alerts config. Each test hands a handler an empty target object or
 * collection, parseXml drives it, and the assertions read the target back. The app-tour case
 * serves its XML from a local HttpServer instead, because AppTourParser takes a URL and fetches
 * the document itself.
 */
package com.tallevel.noticiasplay.parser

import com.sun.net.httpserver.HttpServer
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.objects.ComentarioAgregadoContentHandler
import com.tallevel.noticiasplay.objects.ComentariosAgregar
import com.tallevel.noticiasplay.objects.ComentariosCantidad
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import com.tallevel.noticiasplay.objects.ImpresaMedia
import com.tallevel.noticiasplay.objects.ImpresaPagina
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.StringReader
import java.net.InetSocketAddress
import javax.xml.parsers.SAXParserFactory

/**
 * Builds a new namespace-aware reader on every call, so no parser state carries over from one
 * document to the next. A malformed document makes parse throw, and that fails the test.
 */
fun parseXml(xml: String, handler: ContentHandler) {
    val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
    reader.contentHandler = handler
    reader.parse(InputSource(StringReader(xml)))
}

@RunWith(RobolectricTestRunner::class)
class XmlHandlersTest {

    @Test
    fun printEditionGroupsPagesAndMedia() {
        val grupos = ArrayList<ImpresaGrupo>()
        parseXml("""<grupos><grupo><edicion><fecha>20240115</fecha><url>u1</url></edicion>
            <edicion><fecha>20240114</fecha><url>u0</url></edicion></grupo></grupos>""", GruposImpresaHandler(grupos))
        // The copy drops its first issue while the original must still start with "u1". The check
        // therefore holds only if clone gives the copy an issues list of its own.
        val copia = grupos[0].clone()
        copia.issues!!.removeAt(0)
        assertEquals("u1", grupos[0].issues!![0].issueUrl)
        assertEquals("20240114", copia.issues!![0].fecha)

        val paginas = ArrayList<ImpresaPagina>()
        // The article sits inside a page with numPag 2, which sits inside section "dep". The
        // asserts expect the article to carry both the section id and the page number of the
        // elements around it.
        parseXml("""<seccion><id>dep</id><pagina><numPag>2</numPag><articulo><id>a1</id><titulo>T</titulo>
            <libre>1</libre></articulo></pagina></seccion>""", PaginasEIContentHandler(paginas))
        val articulo = paginas[0].articulos[0]
        assertEquals(2, paginas[0].numPag)
        assertEquals("dep", articulo.idSeccion)
        assertEquals(2, articulo.idPagina)
        assertTrue(articulo.isLibre)

        val media = HashMap<String, List<ImpresaMedia>>()
        parseXml("<multimedia><pagina><numPag>3</numPag><media><tipo>video</tipo><url>v</url></media></pagina></multimedia>",
            ImpresaMMediaHandler(media))
        // Media are keyed by the page number as a string, so numPag 3 is looked up as "3".
        assertEquals("v", media["3"]!![0].url)
    }

    @Test
    fun commentsCountAndPostReply() {
        val comentarios = ArrayList<Comentario>()
        parseXml("""<comentarios><comentario><nombre>Ana</nombre><texto>Bien</texto></comentario>
            <comentario><nombre>Luis</nombre></comentario></comentarios>""", ComentariosContentHandler(comentarios))
        assertEquals(listOf("Ana", "Luis"), comentarios.map { it.nombre })
        assertEquals("Bien", comentarios[0].comentario)

        val cantidad = ComentariosCantidad()
        parseXml("<r><totalComentarios>12</totalComentarios></r>", ComentariosCantidadContentHandler(cantidad))
        assertEquals(12, cantidad.totalComentarios)

        val respuesta = ComentariosAgregar()
        parseXml("<respuesta><estatus>0</estatus><vetado>Usuario vetado</vetado></respuesta>",
            ComentarioAgregadoContentHandler(respuesta))
        assertEquals("0", respuesta.estatus)
        assertEquals("Usuario vetado", respuesta.vetado)
    }

    @Test
    fun appTourDownloadsAndSkipsThisApp() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Binding to port 0 lets the system pick a free port, which is read back from
        // server.address when the URL is built.
        server.createContext("/apptour") { ex ->
            val b = """<apptour><app package="com.x" idapp="3" version="1"><nombre>X</nombre><descripcion>Otra</descripcion></app>
                <app package="self" idapp="4" version="1"><nombre>Yo</nombre></app></apptour>""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        try {
            val apps = AppTourParser("http://127.0.0.1:${server.address.port}/apptour", "self").parse()
            // Two apps are served but only "Otra" is expected, because the app whose package
            // attribute equals the "self" argument is left out.
            assertEquals(listOf("Otra"), apps.map { it.descripcion })
        } finally {
            // Stopping the server in finally frees the port even when the fetch or an assertion
            // fails.
            server.stop(0)
        }
    }

    @Test
    fun alertConfig() {
        val config = AlertasConfig()
        parseXml("""<config><plaza id="1"/><tiempo dias="31" horaInicial="08:00" horaFinal="22:00"/></config>""",
            AlertasConfigContentHandler(config))
        assertEquals(31, config.dias)
        // isTimeValid is expected to be true for the 08:00 to 22:00 window given in the tiempo
        // attributes.
        assertTrue(config.isTimeValid)
    }
}
