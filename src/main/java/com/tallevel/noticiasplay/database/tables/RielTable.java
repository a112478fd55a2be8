/*
 * Holds the schema of the Rieles table, which ties a riel id to a news item and a product with a
 * position, a style id and two color texts; create builds it and delete drops it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class RielTable {

    public static final String TABLE_NAME = "Rieles";
    public static final String COL_ID_RIEL = "rielId";
    public static final String COL_ID_NEWS = "newsId";
    public static final String COL_ID_PRODUCT = "productId";
    public static final String COL_ORDER = "position";
    public static final String COL_STYLE_ID = "styleId";
    public static final String COL_STYLE_BKG_COLOR = "styleBkgColor";
    public static final String COL_STYLE_TXT_COLOR = "styleTxtColor";

    /**
     * No primary key is declared, so duplicate rows are accepted. The five id and position columns
     * are NOT NULL and an insert missing any of them fails, while both color columns may be null.
     */
    public static void create(final SQLiteDatabase db) {

        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COL_ID_RIEL + " INTEGER NOT NULL, " +
                        COL_ID_NEWS + " INTEGER NOT NULL, " +
                        COL_ID_PRODUCT + " INTEGER NOT NULL, "+
                        COL_ORDER + " INTEGER NOT NULL, " +
                        COL_STYLE_ID + " INTEGER NOT NULL, " +
                        COL_STYLE_BKG_COLOR + " TEXT, " +
                        COL_STYLE_TXT_COLOR + " TEXT" +
                        ");");
    }

    /**
     * Drops the table and its rows without building it again, so create must run before the next
     * insert or query.
     */
    public static void delete(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
