/*
 * Defines a Config table in SQLite where each row holds a name, a text value, an integer nodegroup
 * and an integer persist column, and creates or rebuilds it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ConfigTable {

    public static final String TABLE_NAME    = "Config";
    public static final String COL_CONFIGNAME= "name";
    public static final String COL_VALUE     = "value";
    public static final String COL_GROUP     = "nodegroup";
    public static final String COL_PERSIST   = "persist";

    private ConfigTable() { }

    public static void onCreate(SQLiteDatabase db) {
        // All four columns are NOT NULL and no key is declared, so the same name can appear in
        // several rows.
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + COL_CONFIGNAME + " TEXT NOT NULL, " + COL_VALUE + " TEXT NOT NULL, " + COL_GROUP + " INTEGER NOT NULL, " + COL_PERSIST + " INTEGER NOT NULL" + ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and every stored value before creating it again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
