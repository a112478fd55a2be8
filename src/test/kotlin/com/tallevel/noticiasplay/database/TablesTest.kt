/*
 * Checks StylesTable's create and delete against a fresh in-memory SQLite database that the @After
 * hook closes. One test writes a row, reads its colour back and then expects the table to be gone
 * from sqlite_master. The other expects a row with no property to break a constraint.
 */
package com.tallevel.noticiasplay.database

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.tallevel.noticiasplay.database.tables.StylesTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TablesTest {
    /**
     * A null path gives an in-memory database, so nothing is written to a file between tests.
     */
    private val db = SQLiteDatabase.create(null)

    @After
    fun close() = db.close()

    /**
     * Only the property varies between callers, so the null case tests that one column's
     * constraint alone.
     */
    private fun style(property: String?) = ContentValues().apply {
        put(StylesTable.COL_STYLE, "portada")
        put(StylesTable.COL_STYLE_ID, 1)
        put(StylesTable.COL_PROPERTY, property)
        put(StylesTable.COL_GROUP, 2)
        put(StylesTable.COL_COLOR, 0xFF0000)
    }

    @Test
    fun stylesTableStoresRowsAndDropsOnDelete() {
        StylesTable.create(db)
        db.insertOrThrow(StylesTable.TABLE_NAME, null, style("title"))
        db.rawQuery("SELECT ${StylesTable.COL_COLOR} FROM ${StylesTable.TABLE_NAME}", null).use {
            it.moveToFirst()
            assertEquals(0xFF0000, it.getInt(0))
        }
        StylesTable.delete(db)
        // sqlite_master lists tables by name, so a count of 0 means delete dropped the table
        // rather than just emptying it.
        db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", arrayOf(StylesTable.TABLE_NAME)).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test(expected = SQLiteConstraintException::class)
    fun stylesTableRefusesRowWithoutProperty() {
        StylesTable.create(db)
        db.insertOrThrow(StylesTable.TABLE_NAME, null, style(null))
    }
}
