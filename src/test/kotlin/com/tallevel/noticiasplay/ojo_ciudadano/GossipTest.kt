/*
 * Stores the gossip title, address and subject in the configuration, launches GossipActivity and
 * taps the comment text. It then checks the started intent: a chooser wrapping a mailto intent
 * that carries the address in both the URI and EXTRA_EMAIL, plus the configured subject.
 */
package com.tallevel.noticiasplay.ojo_ciudadano

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GossipActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")
class GossipTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aCommentIsMailedToTheConfiguredAddress() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Saved before launch, so the activity reads these values when it composes.
        Utils.getDataManager(app).apply {
            saveConfig(Config.VAL_GOSSIP_TITLE, "Ojo ciudadano", true)
            saveConfig(Config.VAL_GOSSIP_EMAIL, "ojo@example.com", true)
            saveConfig(Config.VAL_GOSSIP_SUBJECT, "Reporte", true)
        }
        ActivityScenario.launch(GossipActivity::class.java).use {
            compose.onNodeWithText("Ojo ciudadano").assertExists()
            compose.onNodeWithText(app.getString(R.string.gossip_txt_comentario)).performClick()
            // The click starts the chooser directly; Robolectric records the start instead of
            // showing anything.
            val chooser = shadowOf(app).nextStartedActivity
            // The typed getParcelableExtra overload needs API 33 or later.
            val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("mailto", mail.data?.scheme)
            // For a mailto URI the scheme-specific part is the bare address.
            assertEquals("ojo@example.com", mail.data?.schemeSpecificPart)
            assertArrayEquals(arrayOf("ojo@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertEquals("Reporte", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        }
    }
}
