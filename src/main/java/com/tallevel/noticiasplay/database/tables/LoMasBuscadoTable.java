package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Terminos mas buscados; seccion es el modulo de busqueda (0 a 5) al que pertenece cada uno.
 */
public class LoMasBuscadoTable {

    public static final String TABLE_NAME = "LoMasBuscado";
    public static final String COL_PALABRA = "palabra";
    public static final String COL_SECCION = "seccion";

    private LoMasBuscadoTable() { }

    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_PALABRA + " TEXT, " + COL_SECCION + " INTEGER);");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }
}
