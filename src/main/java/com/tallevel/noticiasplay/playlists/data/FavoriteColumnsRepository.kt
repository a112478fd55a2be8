/*
 * Storage contract for favorite columns: callers observe the whole list or a single editor as
 * Flows and change rows through suspend calls.
 */
package com.tallevel.noticiasplay.playlists.data

import kotlinx.coroutines.flow.Flow

interface FavoriteColumnsRepository {

    fun getAllItemsStream(): Flow<List<FavoriteColumn>>

    fun getItemStream(editorId: String): Flow<FavoriteColumn?>

    suspend fun insertItem(favoriteColumn: FavoriteColumn)

    suspend fun deleteItem(favoriteColumn: FavoriteColumn)

    suspend fun deleteAllItems()

    suspend fun deleteFavoriteColumn(editorId: String)

    suspend fun updateItem(favoriteColumn: FavoriteColumn)
}
