/*
 * Creates and recreates the SQLite table of default Nexus keywords, which gets an extra IdApp
 * column when multiApp is set.
 */
package com.tallevel.grdroid.ads;

import android.database.sqlite.SQLiteDatabase;

/**
 * Palabras clave del catalogo Nexus que se usan cuando ninguna de las pedidas tiene placements.
 */
public class DefaultKeywordsTable {

    public static final String TABLE_NAME = "NexusKeywordsDefault";
    public static final String KEYWORD = "Keyword";
    public static final String ID_APP = "IdApp";

    private DefaultKeywordsTable() { }

    public static void onCreate(SQLiteDatabase db, boolean multiApp) {
        // There is no key or unique constraint, so repeated keywords are stored again.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEYWORD + " TEXT"
                + (multiApp ? ", " + ID_APP + " TEXT" : "") + ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, boolean multiApp) {
        // Any upgrade drops the table, whatever the versions, and every stored keyword is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db, multiApp);
    }
}
