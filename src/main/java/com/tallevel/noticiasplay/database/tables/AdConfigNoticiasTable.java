/*
 * Defines the name and columns of an SQLite table of ad configuration rows tied to a section, and
 * creates or rebuilds it. onCreate runs the CREATE TABLE statement. onUpgrade drops the table and
 * calls onCreate again, so every upgrade discards the stored rows.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class AdConfigNoticiasTable
{
    public static final String TABLE_NAME = "adConfigNoticias";

    public static final String ID_SECCION   =    "IdSeccion";
    public static final String AD_TYPE      =    "adType";
    public static final String AD_BROWSEOUT =    "adBrowseOut";
    public static final String AD_SHOWALWAYS=    "adShowAlways";
    public static final String POSICION     =   "Posicion";
    public static final String ARR_TOP      =    "ArrTopPadding";
    public static final String ARR_NEXUS_INDEX= "ArrNexusIndex";
    public static final String ID            =  "IdConfig";


    /**
     * The private constructor keeps the class a holder of static names and methods that is never
     * instantiated.
     */
    private AdConfigNoticiasTable()
    {
    }

    public static void onCreate(SQLiteDatabase db)
    {
        String CREATE_TABLE_SCRIPT;

        // Posicion is the only column declared NOT NULL, so an insert that leaves it out fails. No
        // key is declared, so a section can hold several rows.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + TABLE_NAME+ " (" +
                ID_SECCION     + " INTEGER, " +
                AD_TYPE     + " INTEGER, " +
                AD_BROWSEOUT     + " INTEGER, " +
                AD_SHOWALWAYS     + " INTEGER, " +
                POSICION     + " TEXT NOT NULL, " +
                ARR_TOP     + " INTEGER, " +
                ARR_NEXUS_INDEX     + " TEXT" +
                ");";
        db.execSQL(CREATE_TABLE_SCRIPT);

    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // IF EXISTS lets the drop succeed even when the table was never created. The version
        // numbers are not read.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
