/*
 * Holds the name and columns of the SQLite table of category sections, each with a name, a feed
 * URL and an Orden value, and creates or rebuilds that table.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class CategoriaSeccionTabla
{
    public static final String T_NAME = "CategoriaSeccion";

    public static final String C_ID_COMPOUND = "idCompound";
    public static final String C_NAME        = "name";
    public static final String C_FEED_URL    = "feedUrl";
    public static final String C_ORDEN       = "Orden";


    private CategoriaSeccionTabla()
    {
    }


    public static void onCreate(SQLiteDatabase db)
    {
        String CREATE_TABLE_SCRIPT;

        // idCompound is INTEGER PRIMARY KEY and so aliases the rowid. A second insert with the
        // same value fails with a constraint error unless the insert uses a replace conflict
        // strategy.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + T_NAME + " (" +
                C_ID_COMPOUND     + " INTEGER PRIMARY KEY NOT NULL, " +
                C_NAME            + " TEXT, " +
                C_FEED_URL        + " TEXT, " +
                C_ORDEN           + " INTEGER" +
                ");";
        db.execSQL(CREATE_TABLE_SCRIPT);

    }

    /**
     * Rebuilding discards all stored categories, whatever the version numbers are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
        onCreate(db);
    }

}
