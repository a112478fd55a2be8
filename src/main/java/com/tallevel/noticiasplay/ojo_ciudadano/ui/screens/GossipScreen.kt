/*
 * Lays out a screen that shows a gossip message above three options, for photos, videos and
 * comments, each passing its click to a callback the caller supplies. GossipScreen itself keeps no
 * state, so what a tap does is left to the lambdas passed in, and the preview renders it with
 * empty callbacks.
 */
package com.tallevel.noticiasplay.ojo_ciudadano.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.ojo_ciudadano.ui.components.GossipMessage
import com.tallevel.noticiasplay.ojo_ciudadano.ui.components.GossipOption

@Composable
fun GossipScreen(
  onClickPhotos: () -> Unit,
  onClickVideos: () -> Unit,
  onClickComments: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The caller's modifier comes first in the chain, with full size and 16dp padding added after
  // it.
  Column(
    modifier = modifier
      .fillMaxSize()
      .padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // A fixed 128dp gap at the top sits above the message, and the Column does not scroll.
    Spacer(modifier = Modifier.height(128.dp))

    GossipMessage(modifier = Modifier.fillMaxWidth())

    Spacer(modifier = Modifier.height(64.dp))

    // The options appear in the order photos, videos, comments, with a 12dp spacer between each
    // pair.
    GossipOption(
      text = stringResource(id = R.string.gossip_txt_foto),
      icon = R.drawable.ic_ojoc_foto,
      onClick = onClickPhotos
    )
    Spacer(modifier = Modifier.height(12.dp))

    GossipOption(
      text = stringResource(id = R.string.gossip_txt_video),
      icon = R.drawable.ic_ojoc_video,
      onClick = onClickVideos
    )
    Spacer(modifier = Modifier.height(12.dp))

    GossipOption(
      text = stringResource(id = R.string.gossip_txt_comentario),
      icon = R.drawable.ic_ojoc_comentario,
      onClick = onClickComments
    )
  }
}

@Preview(showBackground = true)
@Composable
fun GossipScreenPreview() {
  // The callbacks are passed by position as photos, videos, comments, and all are no-ops, so taps
  // do nothing in the preview.
  GossipScreen({}, {}, {})
}
