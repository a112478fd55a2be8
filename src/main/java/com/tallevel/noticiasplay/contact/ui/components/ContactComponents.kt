/*
 * Small stateless Compose elements of the contact screen; each takes its text and an onClick from
 * the caller. The outlined button paints its border and label with a single color resource, and
 * ContactButton is that button in white. The phone number and the privacy notice are underlined,
 * clickable texts.
 */
package com.tallevel.noticiasplay.contact.ui.components

import androidx.annotation.ColorRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

/**
 * color is a resource id that colorResource resolves for both the border and the text, so the two
 * always match.
 */
@Composable
fun SubscriberServicesButton(text: String, @ColorRes color: Int, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        border = BorderStroke(1.dp, colorResource(color))
    ) {
        Text(text = text, color = colorResource(color), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun PhoneNumber(phoneNumber: String, onClick: () -> Unit) {
    Text(
        text = phoneNumber,
        modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
        color = colorResource(R.color.contact_phone),
        textDecoration = TextDecoration.Underline,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun ContactButton(text: String, onClick: () -> Unit) {
    SubscriberServicesButton(text = text, color = R.color.white, onClick = onClick)
}

@Composable
fun PrivacyNotice(onClick: () -> Unit) {
    Text(
        text = stringResource(R.string.aviso_privacidad),
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 8.dp),
        color = colorResource(R.color.white),
        textDecoration = TextDecoration.Underline,
        style = MaterialTheme.typography.labelMedium
    )
}
