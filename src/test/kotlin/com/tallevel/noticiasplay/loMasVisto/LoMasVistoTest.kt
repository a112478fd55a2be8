/*
 * Launches LoMasVistoActivity2 on the stub's section 90 feed and waits until the first served
 * title is composed. It then checks that every served title shows and taps the second one to
 * confirm DetailActivity starts. The expected titles are read from the stub itself, so the test
 * follows whatever the stub serves.
 */
package com.tallevel.noticiasplay.loMasVisto

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.loMasVisto.ui.LoMasVistoActivity2
import com.tallevel.noticiasplay.stubs.NewsServerStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoMasVistoTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheServedFeedAndOpensANote() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val feed = JSONObject(NewsServerStub.get("/secciones/90.json")).getJSONArray("elementos")
        // Titles are kept in the feed's order, so index 0 is the top note and the rest fill the
        // grid.
        val titulos = List(feed.length()) { feed.getJSONObject(it).getString("titulo") }
        // As MainActivity's "Lo más visto" shortcut starts it.
        ActivityScenario.launch<LoMasVistoActivity2>(Intent(app, LoMasVistoActivity2::class.java)
            .putExtra("url", NewsServerStub.base + "/secciones/90.json").putExtra("title", "Lo más visto")).use {
            // The feed loads asynchronously, so the test waits up to 10,000 ms for the first title
            // to be composed.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(titulos[0]).fetchSemanticsNodes().isNotEmpty() }
            // The first note on top, the grid after it with all the others.
            titulos.forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText(titulos[1]).performClick()
            // The click's started intent is read from the application shadow; use closes the
            // scenario afterwards.
            assertEquals(DetailActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }
}
