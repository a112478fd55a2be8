package com.tallevel.noticiasplay.stubs

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.grdroid.ads.AdConfigParser
import android.util.Xml
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grshare.ConfigParser as ShareConfigParser
import com.tallevel.grshare.Keys
import com.tallevel.grshare.Share
import com.tallevel.grshare.ShareConfigs
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.FototiendaFragment
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloVideo
import com.tallevel.noticiasplay.objects.ArticuloWeb
import com.tallevel.noticiasplay.objects.Busqueda
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.ComentarioAgregadoContentHandler
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.objects.ComentariosAgregar
import com.tallevel.noticiasplay.objects.ComentariosCantidad
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import com.tallevel.noticiasplay.objects.ImpresaMedia
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.objects.LoMasReciente
import com.tallevel.noticiasplay.objects.Style
import com.tallevel.noticiasplay.parser.AlertasConfigContentHandler
import com.tallevel.noticiasplay.parser.AppTourParser
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.parser.BasicContentHandler
import com.tallevel.noticiasplay.parser.BusquedaParser
import com.tallevel.noticiasplay.parser.CategoriaSeccionParser
import com.tallevel.noticiasplay.parser.ComentariosCantidadContentHandler
import com.tallevel.noticiasplay.parser.ComentariosContentHandler
import com.tallevel.noticiasplay.parser.ConfigParser
import com.tallevel.noticiasplay.parser.FCMContentHandler
import com.tallevel.noticiasplay.parser.GruposImpresaHandler
import com.tallevel.noticiasplay.parser.ImpresaMMediaHandler
import com.tallevel.noticiasplay.parser.LoMasRecienteParser
import com.tallevel.noticiasplay.parser.PaginasEIContentHandler
import com.tallevel.noticiasplay.parser.StyleContentHandler
import com.tallevel.noticiasplay.parser.TelsJSONParser
import com.tallevel.noticiasplay.parser.WsNoticiasParser
import com.tallevel.noticiasplay.sondeos.presentation.SondeosDialogoViewModel
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/** The app's own parsers read what the news stand-in server (stubs/server) serves. */
@RunWith(RobolectricTestRunner::class)
class NewsServerTest {
    private val server = NewsServerStub
    private val base get() = server.base
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val utf8 = Xml.Encoding.UTF_8
    private val hoy get() = SimpleDateFormat("yyyyMMdd").format(Date())

    init {
        // As MyApplicationContext does: the JVM has no http.agent for OkHttp's default user agent.
        HttpClient.setUserAgentFactory { "NewsServerTest" }
    }

    private fun feed(id: Int) = ArrayList<Any?>().also {
        JsonDownloader().parser(ArticuloParser(ctx, Infostats3(), it, Header(), ArrayList<Any?>(), id)).sync("$base/secciones/$id.json")
    }

    @Test
    fun configUrlsPointBackAtTheServer() {
        val rows = ArrayList<ContentValues>()
        assertTrue(Net.downloadSyncJSON("$base/config.json", null, ConfigParser(rows)))
        val value = { name: String -> rows.first { it.getAsString("name") == name }.getAsString("value") }
        val urls = rows.map { it.getAsString("value") }.filter { it.startsWith("http") }
        assertTrue(urls.size > 30 && urls.all { it.startsWith(base) })
        assertEquals("1", value("id_portada_tr"))
        assertEquals("anonimo", value("userType0-0"))
        assertEquals("12", rows.count { it.getAsString("name").matches(Regex("elemento_\\d+tipo")) }.toString())
    }

    @Test
    fun stylesKeepTheirGroupAndParent() {
        val styles = ArrayList<Style?>()
        assertTrue(Net.downloadSyncXML("$base/styles.xml", utf8, StyleContentHandler(ctx, styles, 0)))
        assertEquals(listOf("nota" to 0, "destacada" to 0, "opinion" to 4), styles.map { it!!.name to it.group })
        assertTrue(styles[1]!!.properties.containsKey("resumen"))
    }

    @Test
    fun sectionChecksumsMatchTheirFeeds() {
        val cats = ArrayList<CategoriaSeccion>()
        assertTrue(Net.downloadSyncJSON("$base/secciones/tr.json", null, CategoriaSeccionParser(cats, 1)))
        val secciones = cats.flatMap { it.lstSecciones!! }
        assertEquals("Portada", secciones[0].nombre)
        assertEquals(9, secciones.size)
        assertEquals(JSONObject(server.get("/secciones/1_checksum.json")).getString("checksum"), secciones[0].checkSum)
        val videos = ArrayList<CategoriaSeccion>()
        Net.downloadSyncJSON("$base/secciones/video.json", null, CategoriaSeccionParser(videos, 2))
        assertEquals("$base/secciones/20.json", videos[0].feedUrl)
    }

    @Test
    fun sectionFeedGivesEachKindOfArticle() {
        val lst = feed(1)
        assertEquals(listOf(Articulo::class, Articulo::class, Galeria::class, ArticuloVideo::class, ArticuloWeb::class), lst.map { it!!::class })
        assertEquals(3, (lst[2] as Galeria).fotos.size)
        assertEquals("gr://buscador", (lst[4] as ArticuloWeb).clickUrl)
    }

    @Test
    fun articleServicesAnswerByIdAndUniversalLink() {
        val articulo = Articulo()
        JsonDownloader().parser(ArticuloParser(ctx, articulo)).sync("$base/ws/articulo/1001/453")
        assertEquals(1006, articulo.articulosRelacionadosList[0].id)
        val liga = "$base/ws/ligauniversal/453?url="
        val data = JsonDownloader().parser(WsNoticiasParser(ctx)).sync(liga + URLEncoder.encode("$base/web/articulo/1002", "UTF-8"))
        assertEquals(1002, (data["article"] as ArticuloBase).id)
        assertTrue(JsonDownloader().parser(WsNoticiasParser(ctx)).sync(liga + "http://otro.sitio/nota").isEmpty())
    }

    private fun busca(texto: String, seccion: String, desde: String, pagina: Int) = Busqueda(0).also {
        val q = JSONObject().put("elemento", 0).put("texto", texto).put("seccion", seccion).put("fechaInicial", desde)
            .put("fechaFinal", hoy).put("indiceDePagina", pagina).put("resultadosPorPagina", 1)
        JsonDownloader().body(q).parser(BusquedaParser(0, it)).sync("$base/ws/busqueda")
    }

    @Test
    fun searchFiltersByTextSectionAndDatesAndPages() {
        val segunda = busca("FINAL", "0", "20000101", 1)
        assertEquals(2, segunda.totalDeResultados)
        assertEquals(2, segunda.maximoDePaginas)
        assertEquals(listOf(1011), segunda.resultados.map { it.id })
        assertEquals(listOf(1002), busca("final", "3", "20000101", 0).resultados.map { it.id })
        assertEquals(listOf(1008), busca("record", "0", "20000101", 0).resultados.map { it.id })
        assertEquals(0, busca("final", "0", "29990101", 0).totalDeResultados)
    }

    @Test
    fun postedCommentIsCountedAndListedFirst() {
        val q = "plaza=1&idelemento=1007&idproducto=1007&tipoelemento=1"
        val total = { ComentariosCantidad().also { Net.downloadSyncXML("$base/comentarios/TotalComentarios?$q&elementosXpag=0", utf8, ComentariosCantidadContentHandler(it)) }.totalComentarios }
        val enviar = { texto: String ->
            ComentariosAgregar().also {
                Net.downloadSyncXML("$base/comentarios/InsertaComentarios2020", utf8, ComentarioAgregadoContentHandler(it),
                    Net.buildContentValues("nombre", "Eva", "localidad", "León", "comentario", texto, "idelemento", "1007", "idproducto", "1007"))
            }
        }
        val antes = total()
        assertEquals("1", enviar("Buena nota").estatus)
        assertEquals("0", enviar("Eres un idiota").estatus)
        assertEquals(antes + 1, total())
        val lista = ArrayList<Comentario>()
        Net.downloadSyncXML("$base/comentarios/Comentarios?$q&pagina=1&elementosXpag=${antes + 1}", utf8, ComentariosContentHandler(lista))
        assertEquals(antes + 1, lista.size)
        assertEquals("Buena nota", lista[0].comentario)
    }

    @Test
    fun printEditionGroupsPagesAndMedia() {
        val grupos = ArrayList<ImpresaGrupo>()
        Net.downloadSyncXML("$base/impresa/grupos.xml", utf8, GruposImpresaHandler(grupos))
        val fecha = grupos[0].issues!![0].fecha
        assertEquals(hoy, fecha)
        val ts = ContentValues()
        Net.downloadSyncXML("$base/impresa/$fecha/timestamp.xml", utf8, BasicContentHandler(ts))
        assertTrue(ts.getAsString("timestamp").startsWith(fecha!!))
        val paginas = ArrayList<ImpresaPagina>()
        Net.downloadSyncXML("$base/impresa/$fecha/A.xml", utf8, PaginasEIContentHandler(paginas))
        assertEquals(listOf(2, 1), paginas.map { it.articulos.size })
        assertEquals("A", paginas[1].articulos[0].idSeccion)
        val media = HashMap<String, List<ImpresaMedia>>()
        Net.downloadSyncXML("$base/impresa/$fecha/BM.xml", utf8, ImpresaMMediaHandler(media))
        assertEquals("video", media["2"]!![0].tipo)
    }

    @Test
    fun appTourSkipsThisAppAndPhonesComeByLocality() {
        assertEquals(listOf("Deportes", "Clima"), AppTourParser("$base/apptour.xml", "com.tallevel.noticiasplay").parse().map { it.nombre })
        val tels = TelsJSONParser()
        assertTrue(Net.downloadSyncJSON("$base/telefonos.json", null, tels))
        assertEquals(listOf("Monterrey", "Guadalajara"), tels.localidades.map { it.nombre })
        assertEquals(2, tels.localidades[0].dependencias[1].telefonos.size)
    }

    @Test
    fun registeredDeviceKeepsItsIdAndAlertSettings() {
        val registra = {
            ContentValues().also {
                Net.downloadSyncXML("$base/push/RegistraDispositivo", utf8, FCMContentHandler(it), Net.buildContentValues("idDispositivo", "0", "registrationId", "token-prueba"))
            }.getAsString("idDispositivo")
        }
        val id = registra()
        assertEquals(id, registra())
        Net.downloadSyncXML("$base/push/ConfiguraPeriodoAlertas", utf8, FCMContentHandler(ContentValues()),
            Net.buildContentValues("idDispositivo", id, "dias", "31", "horaInicial", "08:00:00", "horaFinal", "20:00:00", "habilitado", "1"))
        val conf = AlertasConfig()
        Net.downloadSyncXML("$base/push/ObtenAlertasConfiguracion", utf8, AlertasConfigContentHandler(conf), Net.buildContentValues("idDispositivo", id, "idAplicacion", "1"))
        assertEquals(31, conf.dias)
        assertEquals("08:00:00", conf.startTime)
    }

    @Test
    fun gridServiceHandsOutOneIdPerDevice() {
        GRIDPreferences.prefs(ctx).edit().putString(GRIDPreferences.KEY_URL_GRID, "$base/grid").commit()
        assertTrue(GRID.authGetSyncGRID(ctx))
        val grid = GRID.getStoredGRID(ctx)
        GRIDPreferences.setGRID(ctx, 0, "")
        assertTrue(GRID.authGetSyncGRID(ctx))
        assertEquals(grid, GRID.getStoredGRID(ctx))
    }

    @Test
    fun analyticsHitsRankLoMasVisto() {
        repeat(20) { server.get("/infostats3?idfp=CMS_12_1007") }
        assertEquals(1007, (feed(90)[0] as ArticuloBase).id)
    }

    @Test
    fun recentEventsAndNewsletter() {
        val lmr = ArrayList<LoMasReciente>()
        JsonDownloader().parser(LoMasRecienteParser(lmr)).sync("$base/fototienda/lmr.json")
        assertEquals(listOf(3, 2), lmr.map { it.fotos!!.size })
        val suscribe = {
            ContentValues().also {
                Net.downloadSyncXML("$base/newsletter", utf8, BasicContentHandler(it), Net.buildContentValues("IdCanal", "1", "IdPrograma", "21", "Email", "ana@correo.mx"))
            }.getAsString("resultado")
        }
        assertEquals("true", suscribe())
        assertEquals("false", suscribe())
    }

    @Test
    fun shareConfigPointsBackAtTheServer() {
        val types = HashMap<String, List<ContentValues>>()
        Net.downloadSyncXML("$base/share/config.xml", utf8, ShareConfigParser(types))
        assertEquals(ShareConfigParser.TAGS_CONTENT.toSet(), types.keys)
        val email = types["articulo"]!!.first { it.getAsString(ShareConfigParser.KEY_NAME) == "email" }
        assertTrue(email.getAsString("url").startsWith(base))
    }

    @Test
    fun sectionFeedCarriesItsAdConfigsPointingBackAtTheServer() {
        val ads = ArrayList<AdConfigParser.AdvertisementPlacement>()
        assertTrue(AdConfigParser(ads).parse(JSONObject().put("array", JSONObject(server.get("/secciones/2.json")).getJSONArray("anuncios"))))
        assertEquals("emergente", ads.single().posicion)
        assertTrue(ads[0].url.startsWith(base))
        assertEquals(0, JSONObject(server.get("/secciones/1.json")).getJSONArray("anuncios").length())
    }

    @Test
    fun shareServiceGivesThePageAndAShortUrlLeadingToIt() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configs = ShareConfigs().apply { urlConfig = "$base/share/config.xml"; urlWs = "$base/share/" }
        val content = Bundle().apply { putString("SHARE_TIPOWSS", "$base/ws/articulo/1001") }
        Share.getInstance(configs, Keys()).share(act, content, 0, null, null, null)
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val enviado = shadowOf(act).nextStartedActivity.getBundleExtra("SHARE_CONTENT")!!
        assertEquals("$base/web/articulo/1001", enviado.getString("SHARE_URL"))
        val corta = URL(enviado.getString("SHARE_SHORT")).openConnection() as HttpURLConnection
        corta.inputStream.close()
        assertEquals("$base/web/articulo/1001", corta.url.toString())
    }

    @Test
    fun aVoteAddsAHitToItsAnswer() {
        val dbm = Utils.getDataManager(ctx)
        dbm.saveConfig(Config.URL_SONDCONS, "$base/sondeos/consulta.json", true)
        dbm.saveConfig(Config.URL_SONDRESP, "$base/sondeos/respuesta", true)
        val hits = { JSONObject(server.get("/sondeos/consulta.json")).getJSONArray("sondeos").getJSONObject(0).getJSONArray("respuestas").getJSONObject(1).getInt("hits") }
        val antes = hits()
        val vm = SondeosDialogoViewModel()
        vm.votar(ctx, "1", 2)
        waitFor { vm.sondeo.value != null }
        val sondeo = vm.sondeo.value!!.single()
        assertEquals(2, sondeo.respuesta)
        assertEquals(antes + 1, sondeo.respuestas[1].hits)
    }

    @Test
    fun fototiendaSearchFiltersByPeopleAndSubsection() {
        val rows = ArrayList<ContentValues>()
        Net.downloadSyncJSON("$base/config.json", null, ConfigParser(rows))
        Utils.getDataManager(ctx).saveConfigs(rows)
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, FototiendaFragment.newInstance()).commitNow()
        val total = act.findViewById<TextView>(R.id.Fototienda_txt_total)
        val busca = { texto: String, sub: Int ->
            total.text = ""
            act.findViewById<EditText>(R.id.Fototienda_edt_texto).setText(texto)
            act.findViewById<Spinner>(R.id.Fototienda_spn_sub).setSelection(sub)
            act.findViewById<android.view.View>(R.id.Fototienda_btn_buscar).performClick()
            waitFor { total.text.isNotEmpty() }
            total.text.toString()
        }
        assertEquals(act.getString(R.string.fototienda_total, 2), busca("ana garza", 0))
        assertEquals(act.getString(R.string.fototienda_total, 1), busca("ANA", 1))
    }
}
