/*
 * Performs action 7 twice on the same article in a blank activity, checking the saved toast and
 * then the already-saved toast. It then opens MiCarpetaActivity to confirm the article is listed
 * exactly once.
 */
package com.tallevel.noticiasplay.objects

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MiCarpetaActivity
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionTest {

    @Test
    fun savingAnArticleListsItOnceInMiCarpeta() {
        val detail = Robolectric.setupActivity(androidx.appcompat.app.AppCompatActivity::class.java)
        val articulo = ArticuloBase.createArticle(1).apply { id = 3001; titulo = "Nota guardada" }
        Action.perform(7, detail, articulo)
        assertEquals(detail.getString(R.string.msg_articulo_guardado), ShadowToast.getTextOfLatestToast())
        // The same object is passed again, so the second call must report it as already saved.
        Action.perform(7, detail, articulo)
        assertEquals(detail.getString(R.string.msg_ya_guardado), ShadowToast.getTextOfLatestToast())
        val carpeta = Robolectric.setupActivity(MiCarpetaActivity::class.java)
        waitFor { "Nota guardada" in texts(carpeta.window.decorView) }
        // Counting equal texts catches a duplicate row that the contains check above would miss.
        assertEquals(1, texts(carpeta.window.decorView).count { it == "Nota guardada" })
    }
}
