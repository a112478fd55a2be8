/*
 * Creates and recreates the SQLite table of the Nexus catalog, where each row joins a keyword with
 * one placement's id, size and top padding.
 */
package com.tallevel.grdroid.ads;

import android.database.sqlite.SQLiteDatabase;

/**
 * Catalogo Nexus: una fila por palabra clave y placement. Con multiApp las filas llevan IdApp.
 */
public class NexusCatalogTable {

    public static final String TABLE_NAME = "NexusCatalogo";
    public static final String KEYWORD = "Keyword";
    public static final String TIPO = "Tipo";
    public static final String SKIN = "Skin";
    public static final String ID_PLACEMENT = "IdPlacement";
    public static final String ANCHO = "Ancho";
    public static final String ALTO = "Alto";
    public static final String TOP_PADDING = "TopPadding";
    public static final String ID_APP = "IdApp";

    private NexusCatalogTable() { }

    public static void onCreate(SQLiteDatabase db, boolean multiApp) {
        // Width and height go in Ancho and Alto, and the table has no key, so one keyword can fill
        // several rows, one per placement; IdApp is added only with multiApp.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEYWORD + " TEXT, " + TIPO + " TEXT, "
                + SKIN + " INTEGER, " + ID_PLACEMENT + " TEXT, " + ANCHO + " INTEGER, " + ALTO
                + " INTEGER, " + TOP_PADDING + " INTEGER" + (multiApp ? ", " + ID_APP + " TEXT" : "") + ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, boolean multiApp) {
        // Any upgrade drops the table and all its rows, whatever the versions, before creating it
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db, multiApp);
    }
}
