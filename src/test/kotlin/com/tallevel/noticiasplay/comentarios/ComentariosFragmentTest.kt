/*
 * Posts a comment for element 2001 to NewsServerStub's comments service and points the app's
 * comments URL there. It then shows the ComentariosFragment sheet for an article with that id from
 * a plain host. Once the comment is listed, the test opens the new-comment child form and sends
 * it, expecting the subscribers-only toast.
 */
package com.tallevel.noticiasplay.comentarios

import androidx.appcompat.app.AppCompatActivity
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComentariosFragmentTest {

    @Test
    fun theSheetListsTheArticleCommentsAndOnlyASubscriberMayPost() {
        // Seeded before the sheet loads; idelemento and idproducto match the article built below.
        NewsServerStub.post("/comentarios/InsertaComentarios2020",
            "nombre=Eva&localidad=Leon&comentario=Buena+nota&idelemento=2001&idproducto=2001", "application/x-www-form-urlencoded")
        val activity = Robolectric.setupActivity(AppCompatActivity::class.java)
        val dbm = Utils.getDataManager(activity)
        // Saved before tryShow, so the sheet's request goes to NewsServerStub.
        dbm.saveConfig(Config.URL_WS_COMENTARIOS, NewsServerStub.base + "/comentarios/", true)
        val articulo = Articulo().apply { id = 2001; idProducto = 2001; idPlaza = 1; tipoElemento = 1 }
        ComentariosFragment.tryShow(articulo, activity, activity.supportFragmentManager)
        // Re-queried each call because the sheet is shown asynchronously.
        val sheet = { activity.supportFragmentManager.findFragmentByTag(ComentariosFragment.TAG)?.view }
        waitFor { "Buena nota" in texts(sheet()) }
        assertTrue("Buena nota" in texts(sheet()))

        sheet()!!.findViewById<android.view.View>(R.id.Comentarios_btn_comentar).performClick()
        // Runs pending main-looper work so the form's fragment transaction completes before the
        // lookup.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // The form lives in the sheet's child fragment manager, not the activity's.
        val form = (activity.supportFragmentManager.findFragmentByTag(ComentariosFragment.TAG)!!
            .childFragmentManager.findFragmentByTag(NuevoComentarioFragment.TAG) as NuevoComentarioFragment).requireView()
        form.findViewById<android.view.View>(R.id.btnComentar).performClick()
        // Compares against the app's own string, so the check holds in any locale.
        assertEquals(activity.getString(R.string.msg_solo_suscriptor), ShadowToast.getTextOfLatestToast())
    }
}
