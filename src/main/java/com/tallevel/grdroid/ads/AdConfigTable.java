package com.tallevel.grdroid.ads;

import android.database.sqlite.SQLiteDatabase;

/**
 * Configuraciones de anuncios por posicion: el JSON de cada una y cuando se cerro por ultima vez.
 */
public class AdConfigTable {

    public static final String TABLE_NAME = "AdConfig";
    public static final String POSICION = "Posicion";
    public static final String JSON = "Json";
    public static final String TIMESTAMP = "Timestamp";

    private AdConfigTable() { }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + POSICION + " TEXT PRIMARY KEY NOT NULL, "
                + JSON + " TEXT, " + TIMESTAMP + " INTEGER DEFAULT 0);");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
