/*
 * Renders ContactScreen under a Compose rule with each handler appending a label. It clicks each
 * text in turn, scrolling to it first, and checks that exactly one label arrives per click, in
 * click order.
 */
package com.tallevel.noticiasplay.contact

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tallevel.noticiasplay.contact.ui.screens.ContactScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun eachButtonCallsItsHandler() {
        // Collects labels in call order, so a wrong handler or an extra call changes the list.
        val calls = mutableListOf<String>()
        compose.setContent {
            ContactScreen(
                accountName = "lector",
                isSubscriber = false,
                isConnectedWithGoogle = true,
                advertPhoneNumber = "555-0100",
                helpPhoneNumber = "555-0199",
                textPlaza = "NoticiasPlay 4.0",
                onClickSubscriberServices = { calls += "servicios" },
                onClickDisconnectGoogle = { calls += "google" },
                onClickSendComments = { calls += "comentarios" },
                onClickSendLetter = { calls += "cartas" },
                onClickRecommendApp = { calls += "recomendar" },
                onClickAppVersion = { calls += "version" },
                onClickCopyright = { calls += "copyright" },
                onClickPrivacyNotice = { calls += "privacidad" },
                onClickPhoneNumber = { calls += "tel$it" }
            )
        }
        // substring matching finds texts that are only part of a node's label; performScrollTo
        // brings off-screen items into view before clicking.
        listOf(
            "Conectar", "Desconectar Google", "555-0100", "555-0199", "Enviar comentarios", "Cartas al editor",
            "Recomendar la app", "NoticiasPlay 4.0", "Copyright", "Aviso de privacidad"
        ).forEach { compose.onNodeWithText(it, substring = true).performScrollTo().performClick() }

        // "Conectar" maps to onClickSubscriberServices and the plaza text to onClickAppVersion;
        // every other entry pairs with its own button.
        assertEquals(
            listOf("servicios", "google", "tel1", "tel2", "comentarios", "cartas", "recomendar", "version", "copyright", "privacidad"),
            calls
        )
    }
}
