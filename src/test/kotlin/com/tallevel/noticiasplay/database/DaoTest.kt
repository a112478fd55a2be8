/*
 * Round-trips data through the DAOs on real SQLite in Robolectric. Styles are parsed by
 * StyleContentHandler into an in-memory database. A print-edition section, its pages and parsed
 * articles go into EISQLiteHelper's database. Poll votes go into an in-memory table. Each test
 * creates its tables before building a DAO and reads back through the same DAOs.
 */
package com.tallevel.noticiasplay.database

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.database.dao.ArticulosEdicionImpresaDAO
import com.tallevel.noticiasplay.database.dao.PaginaEdicionImpresaDAO
import com.tallevel.noticiasplay.database.dao.SeccionEdicionImpresaDAO
import com.tallevel.noticiasplay.database.dao.SondeosDAO
import com.tallevel.noticiasplay.database.dao.StylesDAO
import com.tallevel.noticiasplay.database.tables.SondeoTable
import com.tallevel.noticiasplay.database.tables.StylesTable
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.objects.Style
import com.tallevel.noticiasplay.parser.PaginasEIContentHandler
import com.tallevel.noticiasplay.parser.StyleContentHandler
import com.tallevel.noticiasplay.parser.parseXml
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun downloadedStylesInheritTheirParentAndReadBackByGroup() {
        // The handler fills a list of nullable styles, so nulls are filtered out before saving.
        val styles = ArrayList<Style?>()
        parseXml("""<styles><group id="2"><style name="base"><property name="title" color="#FF0000" size="10" bold="1"/></style>
            <style name="hub" parent="base"><property name="title" bgcolor="plaza"/></style></group></styles>""",
            StyleContentHandler(ctx, styles, 0xFF00FF00.toInt()))
        // create(null) gives an in-memory database, so the table is created by hand.
        val db = SQLiteDatabase.create(null)
        StylesTable.create(db)
        val dao = StylesDAO(db)
        assertTrue(dao.saveStyles(styles.filterNotNull()))
        // "hub" takes color and bold from its parent "base" and adds its own background.
        val title = dao.getStyleList(2)["hub"]!!.getProperty("title")
        assertEquals(0xFFFF0000.toInt(), title.color)
        assertEquals(0xFF00FF00.toInt(), title.bgColor)
        assertTrue(title.isBold)
        // Styles are stored per group id, so group 1 has none.
        assertTrue(dao.getStyleList(1).isEmpty())
    }

    @Test
    fun printEditionSectionReadsBackWithPagesAndArticles() {
        // The helper builds the schema itself, unlike the in-memory databases.
        val db = EISQLiteHelper(ctx).writableDatabase
        val seccion = ImpresaSeccion().apply {
            id = "dep"
            nombre = "Deportes"
            // The string "1" reads back as isLibre true.
            setLibre("1")
            nexusIds = arrayOf("c", "r", "b")
            paginas = mutableListOf(ImpresaPagina().apply { idSeccion = "dep"; numPag = 1; thumbUrlGde = "p1.jpg" })
        }
        val paginas = ArrayList<ImpresaPagina>()
        // The parsed page carries the articles; saveArticulos stores them, and the reads below
        // expect them under page 1 of section "dep".
        parseXml("<seccion><id>dep</id><pagina><numPag>1</numPag><articulo><titulo>T</titulo><tipowss>w</tipowss></articulo></pagina></seccion>",
            PaginasEIContentHandler(paginas))
        assertTrue(SeccionEdicionImpresaDAO(db).saveSecciones(listOf(seccion), true))
        assertTrue(PaginaEdicionImpresaDAO(db).saveAllPages(listOf(seccion), true))
        assertTrue(ArticulosEdicionImpresaDAO(db).saveArticulos(paginas[0].articulos, true))

        // With true the section comes back with pages and their articles; with false it has no
        // pages, as the last check shows.
        val leida = SeccionEdicionImpresaDAO(db).getSeccion("dep", true)
        assertTrue(leida.isLibre)
        assertArrayEquals(arrayOf("c", "r", "b"), leida.nexusIds)
        assertEquals("p1.jpg", leida.paginas[0].thumbUrlGde)
        assertEquals("w", leida.paginas[0].articulos[0].tipoWss)
        assertTrue(SeccionEdicionImpresaDAO(db).getSeccion("dep", false).paginas.isEmpty())
        db.close()
    }

    @Test
    fun pollVotesReplaceAndExpire() {
        val db = SQLiteDatabase.create(null)
        SondeoTable.create(db)
        val dao = SondeosDAO(db)
        dao.saveSondeo(ctx, "s1", 2)
        dao.saveSondeo(ctx, "s2", 1)
        // Saving "s1" again replaces its vote, 2 with 3, instead of adding a row.
        dao.saveSondeo(ctx, "s1", 3)
        // Only "s2" is missing from the kept ids, so one vote is removed; "s9" has no vote and
        // changes nothing.
        assertEquals(1, dao.updateSondeos(ctx, listOf("s1", "s9")))
        assertEquals(mapOf("s1" to 3), dao.getSondeos(ctx))
        // An empty list keeps nothing, so the remaining "s1" goes and the count is again 1.
        assertEquals(1, dao.updateSondeos(ctx, emptyList()))
    }
}
