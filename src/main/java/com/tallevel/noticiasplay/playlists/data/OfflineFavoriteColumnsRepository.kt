/*
 * Local-only favorites repository that forwards each call straight to the Room DAO, with no
 * caching or reshaping of the data.
 */
package com.tallevel.noticiasplay.playlists.data

import kotlinx.coroutines.flow.Flow

class OfflineFavoriteColumnsRepository(
    private val favoriteColumnDao: FavoriteColumnDao
) : FavoriteColumnsRepository {

    /**
     * Sorted by editorId and re-emitted on every change to the table.
     */
    override fun getAllItemsStream(): Flow<List<FavoriteColumn>> {
        return favoriteColumnDao.getAllFavoriteColumns()
    }

    override fun getItemStream(editorId: String): Flow<FavoriteColumn?> {
        return favoriteColumnDao.getFavoriteColumn(editorId)
    }

    /**
     * A row with an existing id is ignored rather than replaced, so an id of 0 is needed to add a
     * new one.
     */
    override suspend fun insertItem(favoriteColumn: FavoriteColumn) {
        favoriteColumnDao.insert(favoriteColumn)
    }

    /**
     * Matches on the primary key id, so the object passed must carry the stored id.
     */
    override suspend fun deleteItem(favoriteColumn: FavoriteColumn) {
        favoriteColumnDao.delete(favoriteColumn)
    }

    override suspend fun deleteAllItems() {
        favoriteColumnDao.deleteAllFavoriteColumns()
    }

    override suspend fun deleteFavoriteColumn(editorId: String) {
        favoriteColumnDao.deleteFavoriteColumn(editorId)
    }

    override suspend fun updateItem(favoriteColumn: FavoriteColumn) {
        favoriteColumnDao.update(favoriteColumn)
    }
}
