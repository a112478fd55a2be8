/*
 * Describes the SQLite table of printed-edition articles: its name, its column names and the
 * statements that create, rebuild or drop it. The public constants let queries elsewhere use the
 * same column names that onCreate declares. onUpgrade drops and recreates the table, which loses
 * its rows. remove only drops it, so onCreate must run again before the table is used.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public final class ArticulosEITabla
{
    public static final String TABLE_NAME = "Articulo_Edicion_Impresa";

    public static final String ID_SECCION = "IdSeccion";
    public static final String ID_PAGINA  = "IdPagina";
    public static final String ID_ARTICULO= "IdArticulo";

    public static final String TITULO	 = "Titulo";
    public static final String AUTOR     = "Autor";
    public static final String CONTENIDO = "Contenido";
    public static final String BALAZO	 = "Balazo";
    public static final String FECHA_HORA= "Fechahora";
    public static final String TIPOWSS   = "tipowss";
    public static final String IS3IDFP   = "Is3Idfp";
    public static final String IS3FECHAPUB = "Is3FechaPub";
    public static final String LIBRE 	 = "Libre";
    public static final String ISTODAY   = "IsToday";
    public static final String POSITION  = "Posicion";
    public static final String ID        = "Id";

    private ArticulosEITabla() {
    }

    public static void onCreate(SQLiteDatabase db)
    {
        String CREATE_TABLE_SCRIPT;

        // Id is INTEGER PRIMARY KEY, which in SQLite is an alias of the rowid, so an insert
        // without an Id gets the next integer. IdSeccion and IdArticulo are TEXT while IdPagina is
        // INTEGER, so lookups by section or article compare strings.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + TABLE_NAME + " (" +

                ID+ " INTEGER PRIMARY KEY, " +
                ID_SECCION    + " TEXT, " +
                ID_PAGINA     + " INTEGER, " +
                ID_ARTICULO   + " TEXT, " +
                TITULO 	      + " TEXT, " +
                AUTOR         + " TEXT, " +
        		BALAZO	      + " TEXT, " +
                FECHA_HORA    + " TEXT, " +
                CONTENIDO     + " TEXT, " +
                TIPOWSS       + " TEXT, " +
                IS3IDFP       + " TEXT, " +
                IS3FECHAPUB   + " TEXT, " +
        		LIBRE         + " TEXT, " +
        		ISTODAY       + " INTEGER, "+
        		POSITION      + " INTEGER "+
         ");";

        db.execSQL(CREATE_TABLE_SCRIPT);

    }

    /**
     * The version numbers are ignored. Every upgrade drops the table with its rows and recreates
     * it empty.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Drops the table without recreating it, so any query on it fails until onCreate runs again.
     */
    public static void remove(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

}
