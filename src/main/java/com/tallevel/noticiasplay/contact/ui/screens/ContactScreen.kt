/*
 * Renders a vertically scrolling contact screen as one stateless composable. Every value it shows
 * comes in as a parameter, and every tap goes back to the caller through a callback, so
 * navigation, dialing and account changes happen outside it. The column runs from account buttons
 * at the top, through two labelled phone numbers and three action buttons, then two tappable text
 * lines, down to the privacy notice. Both phone numbers report through the single
 * onClickPhoneNumber callback and are told apart only by the integer they pass.
 */
package com.tallevel.noticiasplay.contact.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.contact.ui.components.ContactButton
import com.tallevel.noticiasplay.contact.ui.components.PhoneNumber
import com.tallevel.noticiasplay.contact.ui.components.PrivacyNotice
import com.tallevel.noticiasplay.contact.ui.components.SubscriberServicesButton

import java.util.Calendar

@Composable
fun ContactScreen(
    accountName: String,
    isSubscriber: Boolean,
    isConnectedWithGoogle: Boolean,
    advertPhoneNumber: String,
    helpPhoneNumber: String,
    textPlaza: String,
    onClickSubscriberServices: () -> Unit,
    onClickDisconnectGoogle: () -> Unit,
    onClickSendComments: () -> Unit,
    onClickSendLetter: () -> Unit,
    onClickRecommendApp: () -> Unit,
    onClickAppVersion: () -> Unit,
    onClickCopyright: () -> Unit,
    onClickPrivacyNotice: () -> Unit,
    onClickPhoneNumber: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The scroll state is remembered, so the scroll position survives recomposition.
    // verticalScroll lets the column grow taller than the screen instead of clipping its lower
    // items.
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .padding(top = 4.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The first button shows the account name for subscribers and the localized connect string
        // otherwise. Both cases fire the same onClickSubscriberServices callback, so the caller
        // decides what a tap means. The callback is passed positionally as the third argument.
        SubscriberServicesButton(
            text = if (isSubscriber) accountName else stringResource(R.string.conectar),
            color = R.color.white,
            onClickSubscriberServices
        )
        // The disconnect button is composed only while isConnectedWithGoogle is true, and its
        // label is a literal rather than a string resource.
        if (isConnectedWithGoogle) {
            SubscriberServicesButton(
                text = "Desconectar Google",
                color = R.color.disconnect_google,
                onClickDisconnectGoogle
            )
        }

        Text(
            text = stringResource(R.string.contact_to_announce),
            modifier = Modifier.padding(8.dp),
            color = colorResource(R.color.white),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        // The advertising number reports 1 to onClickPhoneNumber, and the number itself is not
        // passed, so the caller must map the index back to a number.
        PhoneNumber(phoneNumber = advertPhoneNumber) { onClickPhoneNumber(1) }
        Text(
            text = stringResource(R.string.contact_help_center),
            modifier = Modifier.padding(8.dp),
            color = colorResource(R.color.white),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        // The help-center number reports 2, so changing either index means changing the caller's
        // mapping as well.
        PhoneNumber(phoneNumber = helpPhoneNumber) { onClickPhoneNumber(2) }
        Spacer(modifier = Modifier.height(12.dp))
        ContactButton(
            text = stringResource(R.string.contact_btn_send_comments),
            onClick = onClickSendComments
        )
        ContactButton(
            text = stringResource(R.string.contact_btn_letters_to_el_norte),
            onClick = onClickSendLetter
        )
        ContactButton(
            text = stringResource(R.string.contact_btn_recommend),
            onClick = onClickRecommendApp
        )

        // A single style span covers the whole textPlaza text and draws it in bold white on top of
        // the bodyMedium typography set on the ClickableText.
        val platzaAnnotatedString = buildAnnotatedString {
            pushStyle(
                SpanStyle(
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            )
            append(textPlaza)
        }

        // ClickableText hands the tapped character offset to onClick, but the offset is ignored
        // here, so a tap anywhere in the text calls onClickAppVersion.
        ClickableText(
            text = platzaAnnotatedString,
            modifier = Modifier.padding(vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            onClick = { onClickAppVersion() },
        )

        Text(
            text = stringResource(R.string.contact_producto),
            modifier = Modifier.padding(vertical = 4.dp),
            color = colorResource(R.color.white),
            fontWeight = FontWeight.Light,
            style = MaterialTheme.typography.labelMedium
        )

        val annotatedString = buildAnnotatedString {
            pushStyle(
                SpanStyle(
                    color = Color.White,
                    fontWeight = FontWeight.Light
                )
            )
            // The current year is read from the device calendar on each composition and appended
            // after a space. The notice therefore follows the device clock and time zone rather
            // than a fixed value.
            append(
                stringResource(R.string.copyright)
                        + " " + Calendar.getInstance().get(Calendar.YEAR)
            )
        }
        // As with the version line, the tap offset is discarded, so any tap on the notice calls
        // onClickCopyright.
        ClickableText(
            text = annotatedString,
            modifier = Modifier.padding(vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            onClick = { onClickCopyright() }
        )

        // The privacy notice closes the column, so on short screens it can be reached only by
        // scrolling to the bottom.
        PrivacyNotice(onClickPrivacyNotice)
    }
}

/**
 * The preview renders the subscriber layout without the disconnect button, because
 * isConnectedWithGoogle is false, and its empty callbacks make every tap do nothing.
 */
@Preview
@Composable
fun ContactScreenPreview() {
    ContactScreen(
        accountName = "Servicios de suscriptor",
        isSubscriber = true,
        isConnectedWithGoogle = false,
        advertPhoneNumber = "(55)5555-0100",
        helpPhoneNumber = "(55)5555-0199",
        textPlaza = "Diario Ejemplo 4.0",
        onClickSubscriberServices = {},
        onClickDisconnectGoogle = {},
        onClickSendComments = {},
        onClickSendLetter = {},
        onClickRecommendApp = {},
        onClickAppVersion = {},
        onClickCopyright = {},
        onClickPrivacyNotice = {},
        onClickPhoneNumber = {}
    )

}
