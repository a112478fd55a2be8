/*
 * Room row marking one editor's column as a favorite; id 0 lets Room assign the key on insert.
 */
package com.tallevel.noticiasplay.playlists.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_items")
data class FavoriteColumn(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val editorId: String,
)
