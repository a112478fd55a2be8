/*
 * Compose building blocks for the gossip screen. GossipMessage shows a bold title over a gray
 * description, both looked up from the app config, and GossipOption draws one full-width tappable
 * row with an icon and a label. Neither keeps state; the caller decides what each option does
 * through onClick.
 */
package com.tallevel.noticiasplay.ojo_ciudadano.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

@Composable
fun GossipMessage(modifier: Modifier = Modifier) {
    // Title and message come from the config (gossip_titulo, gossip_descripcion).
    val db = Utils.getDataManager(LocalContext.current)
    Column(modifier = modifier) {
        Text(
            text = db.getConfig(Config.VAL_GOSSIP_TITLE),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = db.getConfig(Config.VAL_GOSSIP_DESCRIPTION),
            modifier = Modifier.padding(top = 8.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
fun GossipOption(text: String, @DrawableRes icon: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the label text sits next to the icon.
        // Color.Unspecified draws the drawable in its own colors instead of tinting it.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Color.Unspecified
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
