/*
 * Names the Sondeos table and its columns and creates or drops it. idSondeo is the primary key, so
 * a second row for the same poll conflicts with the first.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * La opcion que el usuario voto en cada sondeo; una fila por sondeo.
 */
public class SondeoTable {

    public static final String TABLE_NAME = "Sondeos";
    public static final String COL_ID_SONDEO = "idSondeo";
    public static final String COL_ID_OPCION = "idOpcion";

    private SondeoTable() { }

    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_ID_SONDEO + " TEXT PRIMARY KEY NOT NULL, "
                + COL_ID_OPCION + " INTEGER NOT NULL);");
    }

    /**
     * This drops the table together with every stored vote, and create must run again before the
     * table is used.
     */
    public static void delete(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
