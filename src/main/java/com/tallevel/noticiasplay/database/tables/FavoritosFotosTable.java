/*
 * Declares the SQLite table of photos stored for favorite articles, each row tied to an article id
 * and a product id, with a Position, an image URL and the Pie, it and sharePath text columns.
 * create builds the table and onUpgrade rebuilds it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FavoritosFotosTable
{
    public static final String TABLE_NAME= "FavoritosFotos";

    public static final String ID_ARTICULO = "IdArticulo";
    public static final String ID_PRODUCTO = "IdProducto";
    public static final String ORDER       = "Position";
    public static final String URL_IMAGE   = "UrlImage";
    public static final String PIE         = "Pie";
    public static final String IT          = "it";
    public static final String SHARE_PATH  = "sharePath";

    public static void create(SQLiteDatabase db)
    {
        // IdArticulo, IdProducto and Position are NOT NULL. With no key, an article can hold any
        // number of photos. SQLite returns rows in no guaranteed order, so a query must ORDER BY
        // Position to get a stable sequence.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                ID_ARTICULO + " INTEGER NOT NULL, " +
                ID_PRODUCTO + " INTEGER NOT NULL, " +
                ORDER       + " INTEGER NOT NULL, " +
                URL_IMAGE   + " TEXT, " +
                PIE         + " TEXT, " +
                IT          + " TEXT, " +
                SHARE_PATH  + " TEXT " +
                ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The version numbers are unused. The table is dropped with its rows and created again
        // through create.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }
}
