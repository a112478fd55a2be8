/*
 * Room database holding only the favorites table, handed out as one instance per process through
 * the companion object.
 */
package com.tallevel.noticiasplay.playlists.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * At version 1 with no schema export, any change to the entity needs a version bump and a
 * migration, or Room fails when opening it.
 */
@Database(entities = [FavoriteColumn::class], version = 1, exportSchema = false)
abstract class PlaylistDatabase : RoomDatabase() {

    abstract fun favoriteColumnDao(): FavoriteColumnDao

    companion object {
        @Volatile
        private var Instance: PlaylistDatabase? = null

        fun getDatabase(context: Context): PlaylistDatabase {
            // Returns the cached instance when set; otherwise builds the database under the
            // companion's lock and stores it.
            return Instance ?: synchronized(this) {
                Room.databaseBuilder(
                    context,
                    PlaylistDatabase::class.java,
                    "playlist_database"
                ).build().also { Instance = it }
            }
        }
    }

}
