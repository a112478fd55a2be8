/*
 * Defines the SQLite table of printed-edition menu sections, each with a name and a Posicion
 * within a publication, and creates, rebuilds or drops that table.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class MenuSeccionesEITable
{
    public static final String TABLE_NAME = "Menu_Edicion_Impresa";

    public static final String ID           = "Id";
    public static final String PUBLICACION  = "IdPublicacion";
    public static final String NOMBRE       = "Nombre";
    public static final String POSICION     = "Posicion";

    private MenuSeccionesEITable()
    { }

    public static void onCreate(SQLiteDatabase db)
    {
        String CREATE_TABLE_SCRIPT;

        // The composite primary key on (Id, IdPublicacion) lets the same section Id appear once
        // per publication. For example, ("A",1) and ("A",2) can both be stored, but a second
        // ("A",1) is rejected.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + TABLE_NAME + " (" +
                                ID          + " TEXT, " +
                                PUBLICACION + " INTEGER, " +
                                NOMBRE 	    + " TEXT, " +
        		                POSICION    + " INTEGER, "+
        		                " PRIMARY KEY ("+ID+","+ PUBLICACION +")"+
        		              " );";
        db.execSQL(CREATE_TABLE_SCRIPT);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The version numbers are ignored. The menu rows are dropped and the table is recreated
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Drops the table without recreating it, so onCreate must run before the menu is read or
     * written again.
     */
    public static void remove(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
