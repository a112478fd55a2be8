/*
 * Defines the SQLite table of printed-edition photo rows, each tied to a gallery id and a product
 * id, with a Position, an image URL and the Pie, it and tipowss text columns. create builds the
 * table and onUpgrade rebuilds it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public final class FotosTabla
{
    public static final String TABLE_NAME = "ImpresaFoto";

    public static final String ID_GALERIA = "IdGaleria";
    public static final String ID_PRODUCTO= "IdProducto";
    public static final String URL        = "UrlImgGdePrev";
    public static final String PIE        = "Pie";
    public static final String ORDER      = "Position";
    public static final String IT         = "it";
    public static final String TIPOWSS    = "tipowss";

    /**
     * The private constructor means the class only carries static names and methods.
     */
    private FotosTabla() {
    }

    public static void create(SQLiteDatabase db)
    {
        // The two id columns and Position are NOT NULL. No key is declared, so inserting the same
        // gallery photo again adds a duplicate row instead of replacing the old one.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                ID_GALERIA  + " INTEGER NOT NULL, " +
                ID_PRODUCTO + " INTEGER NOT NULL, " +
                ORDER       + " INTEGER NOT NULL, " +
                URL         + " TEXT, " +
                PIE         + " TEXT, " +
                IT          + " TEXT, " +
                TIPOWSS     + " TEXT " +
                ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The version numbers are not read. The table is dropped with its rows and recreated
        // through create.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }

}
