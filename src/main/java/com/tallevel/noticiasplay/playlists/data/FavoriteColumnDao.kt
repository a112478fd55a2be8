/*
 * Room queries over the favorites table: reads return Flows that re-emit whenever the table
 * changes, while writes are suspend calls.
 */
package com.tallevel.noticiasplay.playlists.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteColumnDao {

    @Query("SELECT * from favorite_items order by editorId ASC")
    fun getAllFavoriteColumns(): Flow<List<FavoriteColumn>>

    /**
     * Emits null when no row has that editorId; if several rows share it, only the first is
     * emitted.
     */
    @Query("SELECT * from favorite_items where editorId = :editorId")
    fun getFavoriteColumn(editorId: String): Flow<FavoriteColumn?>

    /**
     * IGNORE skips a row whose primary key already exists; editorId is not unique, so adding the
     * same editor again stores another row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(favoriteColumn: FavoriteColumn)

    @Update
    suspend fun update(favoriteColumn: FavoriteColumn)

    @Delete
    suspend fun delete(favoriteColumn: FavoriteColumn)

    /**
     * Removes every row with that editorId, unlike delete, which matches only on the primary key.
     */
    @Query("DELETE from favorite_items where editorId = :editorId")
    suspend fun deleteFavoriteColumn(editorId: String)

    @Query("DELETE from favorite_items")
    suspend fun deleteAllFavoriteColumns()
}
