/*
 * Runs each JSON parser on an inline document and checks the objects it fills. Most parsers write
 * into a target given to their constructor, such as a list, an Articulo, a Busqueda or a map, and
 * the tests read that target back. The cases cover the section feed split by tipo, single-article
 * and web service parsing, search and recent photos, and the section catalog's compound ids. They
 * also cover config flattening into rows and the emergency phone file cache.
 */
package com.tallevel.noticiasplay.parser

import android.content.ContentValues
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.objects.ArticuloRiel
import com.tallevel.noticiasplay.objects.ArticuloVideo
import com.tallevel.noticiasplay.objects.ArticuloWeb
import com.tallevel.noticiasplay.objects.Busqueda
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.objects.LoMasReciente
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.objects.VideoLight
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class JsonParsersTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun sectionFeedGivesStatsHeaderAndArticlesByTipo() {
        // Five elements with tipo 1, 3, 10, 7 and 99; the tipo 10 riel holds a tipo 8 child and a
        // tipo 99 child.
        val feed = JSONObject("""{"infostats":{"is3idmod":"m1","is3idfp":"fp1","is3fechapub":"20240101"},
            "header":{"nombre":"Deportes","logoUrl":"logo.png"},
            "elementos":[
             {"tipo":1,"id":10,"idproducto":1,"titulo":"Nota","contenido":"Texto","mp3":"a.mp3",
              "hub":{"pos":2,"sizeA":3,"styleId":7,"compact":{"width":1,"height":2}},
              "prime":[{"mediaType":8,"imagen":"f.jpg","pie":"Pie"},
                       {"mediaType":2,"id":5,"videoUrl":"v.mp4","programa":{"idPrograma":3,"feedUrl":"p.json"}}],
              "relacionados":[{"id":11,"url":"https://x/11","titulo":"Rel"}]},
             {"tipo":3,"id":20,"fotos":[{"imagen":"g1.jpg"},{"imagen":"g2.jpg"}]},
             {"tipo":10,"id":30,"elementos":[{"tipo":8,"id":31,"url":"op.json"},{"tipo":99}]},
             {"tipo":7,"id":35,"url":"gr://buscador"},
             {"tipo":99,"id":40}]}""")
        val is3 = Infostats3()
        val header = Header()
        val list = ArrayList<Any?>()
        // The parser fills is3, header and list in place, and parse reports success with true.
        assertTrue(ArticuloParser(ctx, is3, list, header, null, 5).parse(feed, null))
        assertEquals("m1", is3.idMod)
        assertEquals("logo.png", header.logoUrl)
        // Five elements become four, because the tipo 99 element is skipped.
        assertEquals(4, list.size)
        val nota = list[0] as Articulo
        assertEquals("Texto", nota.texto)
        assertEquals(2, nota.hubInfo.pos)
        assertEquals(3, nota.hubInfo.sizeA)
        assertEquals(2, nota.hubInfo.compactSize.height)
        // prime keeps its order, with mediaType 8 built as a Foto and mediaType 2 as a VideoLight.
        assertEquals("Pie", (nota.prime[0] as Foto).pie)
        assertEquals(3, (nota.prime[1] as VideoLight).grVideo.idPrograma)
        assertEquals("https://x/11", nota.articulosRelacionadosList[0].urlNota)
        assertEquals(2, (list[1] as Galeria).fotos.size)
        val hijos = (list[2] as ArticuloRiel).childs
        // The riel keeps only its tipo 8 child and drops the tipo 99 one.
        assertEquals(1, hijos.size)
        assertEquals("op.json", (hijos[0] as ArticuloOpinion).feedUrl)
        assertEquals("gr://buscador", (list[3] as ArticuloWeb).clickUrl)
        // Of the four parsed items, only the plain Articulo passes filterArticles.
        assertEquals(listOf(nota), ArticuloBase.filterArticles(list.map { it as ArticuloBase }))
    }

    @Test
    fun articleServiceFillsTheArticleOrReportsNoArticle() {
        val articulo = Articulo()
        // Given a ready Articulo, the parser fills that object instead of a list.
        ArticuloParser(ctx, articulo).parse(JSONObject("""{"tipo":1,"id":5,"titulo":"T","contenido":"C"}"""), null)
        assertEquals("C", articulo.texto)

        val data = HashMap<String, Any>()
        // The web service parser puts the built article under "article" in the map, and libre 1
        // becomes isLibre true.
        WsNoticiasParser(ctx).parse(JSONObject("""{"tipo":2,"id":7,"videoUrl":"v.mp4","libre":1}"""), data)
        val video = (data["article"] as ArticuloVideo).video
        assertEquals("v.mp4", video.urlVideo)
        assertTrue(video.isLibre)

        // A stale entry is seeded first, to show that an empty response clears the whole map.
        data["jsonResponse"] = JSONObject()
        WsNoticiasParser(ctx).parse(JSONObject("{}"), data)
        assertTrue(data.isEmpty())
    }

    @Test
    fun searchAndRecentPhotos() {
        val busqueda = Busqueda(3)
        assertTrue(BusquedaParser(3, busqueda).parse(JSONObject(
            """{"pagina":1,"maximoDePaginas":3,"totalDeResultados":25,"resultados":[{"id":1,"titulo":"A"}]}"""), null))
        assertEquals(25, busqueda.totalDeResultados)
        assertEquals("A", busqueda.resultados[0]!!.titulo)

        val lmr = ArrayList<LoMasReciente>()
        LoMasRecienteParser(lmr).parse(JSONObject(
            """{"array":[{"id":"4","titulodeevento":"Boda","fotos":[{"fotogrande":"g.jpg","piedefoto":"Pie"}]}]}"""), null)
        // fotogrande is read into fotoGrande on each photo.
        assertEquals("g.jpg", lmr[0].fotos!![0].fotoGrande)
    }

    @Test
    fun sectionCatalogKeepsCompoundIdsAndUids() {
        val categorias = ArrayList<CategoriaSeccion>()
        CategoriaSeccionParser(categorias, 2).parse(JSONObject("""{"array":[
            {"idCategoria":15,"title":"Programas","items":[{"idPrograma":7,"seccionURL":"s.json"},{"url":"u.json"}]},
            {"idCategoria":16,"feedurl":"c16.json","items":[{"id":7}]}]}"""))
        val cat = categorias[0]
        // The compound id joins the parser's 2 with idCategoria 15 as 2 * 1000 + 15 = 2015;
        // setting 4003 splits back into type 4 and id 3.
        assertEquals(2015, cat.idComp)
        cat.idComp = 4003
        assertEquals(4, cat.type)
        assertEquals(3, cat.id)
        val secciones = cat.lstSecciones!!
        // idCateg joins the same two numbers as the text "2.15".
        assertEquals("2.15", secciones[0].idCateg)
        // An item with only a url gets its id from Seccion.calculateUid applied to that url.
        assertEquals(Seccion.calculateUid("u.json"), secciones[1].id)
        // Items both with id 7, in categories 15 and 16, still get different uids.
        assertNotEquals(secciones[0].uid, categorias[1].lstSecciones!![0].uid)
        assertEquals("c16.json", categorias[1].feedUrl)
    }

    @Test
    fun appConfigBecomesNamedRows() {
        val rows = ArrayList<ContentValues>()
        assertTrue(ConfigParser(rows).parse(JSONObject(
            """{"config":{"url_styles":"http://h/s.xml","rightMenu":{"elemento":[{"text":"Ayuda","tipo":"8"}]}}}""")))
        // Each row holds a name and a value; nested arrays flatten into names like elemento_0tipo,
        // made of the array key, the index and the field.
        val byName = rows.associate { it.getAsString("name") to it.getAsString("value") }
        assertEquals("http://h/s.xml", byName["url_styles"])
        assertEquals("8", byName["elemento_0tipo"])
    }

    @Test
    fun emergencyPhonesParseAndCacheInAFile() {
        val json = """{"localidades":[{"nombre":"Monterrey","dependencias":[{"nombre":"Cruz Roja",
            "telefonos":[{"texto":"065","descripcion":"Emergencias"}]}]}]}"""
        val parser = TelsJSONParser()
        assertTrue(parser.parse(JSONObject(json)))
        // A localidad's toString gives its nombre.
        assertEquals("Monterrey", parser.localidades[0].toString())
        assertEquals("065", parser.localidades[0].dependencias[0].telefonos[0].numeroTelefonico)

        // The trailing slash is needed because the file path is built by plain concatenation of
        // directory and name.
        val dir = Files.createTempDirectory("tels").toString() + "/"
        parser.storeJSONToLocalFile(dir, "emergencias.json", json)
        assertEquals(json, parser.loadJSONFromLocalFile(dir + "emergencias.json"))
        // A file that does not exist gives null rather than an exception.
        assertNull(parser.loadJSONFromLocalFile(dir + "otro.json"))
    }
}
