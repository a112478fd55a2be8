/*
 * Defines the SQLite table of printed-edition pages, and creates, rebuilds or drops it. Each row
 * holds a section id, a page number, thumbnail and PDF URLs, an article count, and the Libre,
 * IsToday and Posicion integers.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public final class PaginasEITabla

{

    public static final String TABLE_NAME = "Pagina_Edicion_Impresa";

    public static final String ID_SECCION = "IdSeccion";
    public static final String NUMPAG	  = "NumPag";
    public static final String IS3FECHAPUB= "is3FechaPub";
    public static final String IS3IDFP    = "is3Idfp";
    public static final String URL_CANONICA="urlc";
    public static final String TIPOWSS    = "tipowss";
    public static final String URLTHUMBNAIL = "UrlThumbnail";
    public static final String URLPDF	  = "UrlPDF";
    public static final String CANT_ARTICULOS = "CantArticulos";
    public static final String LIBRE 	  = "Libre";
    public static final String ISTODAY   = "IsToday";
    public static final String POSITION  = "Posicion";

    /**
     * The private constructor keeps the class a holder of static names and methods.
     */
    private PaginasEITabla() {
    }

    public static void onCreate(SQLiteDatabase db)
    {

        String CREATE_TABLE_SCRIPT;

        // No primary key is declared, so rows are told apart only by their values. IdSeccion is
        // TEXT while NumPag is INTEGER, so lookups by section compare strings. Libre is INTEGER
        // here, whereas ArticulosEITabla stores Libre as TEXT.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + TABLE_NAME + " (" +
                ID_SECCION    + " TEXT, " +
                NUMPAG   	  + " INTEGER, " +
                IS3FECHAPUB   + " TEXT, " +
                IS3IDFP 	  + " TEXT, " +
        		URL_CANONICA  + " TEXT, " +
                TIPOWSS  	  + " TEXT, " +
                URLTHUMBNAIL  + " TEXT, " +
                URLPDF 	 	  + " TEXT, " +
                CANT_ARTICULOS+ " INTEGER, " +
        		LIBRE         + " INTEGER, " +
        		ISTODAY       + " INTEGER, "+
        		POSITION      + " INTEGER "+
         ");";

        db.execSQL(CREATE_TABLE_SCRIPT);

    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        // The drop has to come first: the CREATE statement has no IF NOT EXISTS and would throw on
        // an existing table. The version numbers are ignored.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

    /**
     * Drops the table without recreating it, so the pages stay absent until onCreate runs again.
     */
    public static void remove(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

}
