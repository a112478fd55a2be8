package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

/** Key for an opinion row: the share path of its note. */
private val OpinionShareKey: (index: Int, item: AudioNote) -> Any? = { _, note -> note.sharePath }
