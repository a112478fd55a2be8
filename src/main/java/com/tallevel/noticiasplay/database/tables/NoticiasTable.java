/*
 * Describes the SQLite table of news items, with one row per item. Each row holds its ids, type,
 * texts, dates, URLs, counters, program fields, audio fields and an isOas column. create assembles
 * a CREATE TABLE statement in a StringBuilder, one append per column, and runs it. delete drops
 * the table. The column names are public constants, so other code reads and writes the same names
 * that the statement declares.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class NoticiasTable
{
    public static final String TABLE_NAME   = "Noticias";
    public static final String COL_ID       = "id";
    public static final String COL_IDPRODUCTO="idproducto";
    public static final String COL_TIPO	 	= "tipo";
    public static final String COL_LIBRE 	= "libre";
    public static final String COL_TITULO	= "titulo";
    public static final String COL_RESUMEN	= "resumen";
    public static final String COL_CATEGORIA= "categoria";
    public static final String COL_FECHA_PUB="fechaPub";
    public static final String COL_URL_CANONICA="urlc";
    public static final String COL_CX_SITEINDEX= "siteIndex";
    public static final String COL_TIPO_FORMATO = "tipoFormato";
    public static final String COL_IMAGEN 	= "imagen";
    public static final String COL_IS3IDFP 	= "is3idfp";
    public static final String COL_IS3FECHA	= "is3fechapub";
    public static final String COL_SHARE_PATH="sharePath";
    public static final String COL_TOT_COMENTARIOS	= "totalComentarios";
    public static final String COL_TOT_FOTOGALERIAS= "totalFotogalerias";
    public static final String COL_TOT_VIDEOS   = "totalVideos";
    public static final String COL_ID_PROGRAMA	= "idPrograma";
    public static final String COL_ID_CAT_PROGRAMA= "idCatPrograma";
    public static final String COL_FEED_URL = "feedUrl";
    public static final String COL_IT = "it";
    public static final String COL_PORIGEN  = "origen";
    public static final String COL_IDPLAZA= "idplaza";
    public static final String COL_TIPOELEMENTO	= "tipoelemento";
    public static final String COL_TITULO_NOTA	= "tituloNota";
    public static final String COL_AUTOR   = "autor";
    public static final String COL_CIUDAD  = "ciudad";
    public static final String COL_FECHA_HORA="fechaHora";
    public static final String COL_CONTENIDO= "contenido";
    public static final String COL_MP3 	  	= "mp3";
    public static final String COL_MP3_TIPOWSS= "mp3Tipowss";
    public static final String COL_OAS 		= "isOas";
    public static final String COL_URL      = "url";

    /**
     * The private constructor keeps the class a holder of static names and methods.
     */
    private NoticiasTable() { }

    /**
     * Método para crear la tabla
     * @param db SQLiteDatabase
     */
    public static void create(SQLiteDatabase db){
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE " + TABLE_NAME + " (");

        // id is INTEGER PRIMARY KEY, an alias of the rowid. Inserting a row whose id already
        // exists fails unless the insert uses a replace conflict strategy.
        query.append(COL_ID + " INTEGER PRIMARY KEY, ");
        query.append(COL_IDPRODUCTO + " INTEGER, ");
        // tipo is the only column declared NOT NULL, so every insert must supply it.
        query.append(COL_TIPO + " INTEGER NOT NULL, ");
        query.append(COL_LIBRE + " INTEGER, ");
        query.append(COL_TITULO + " TEXT, ");
        query.append(COL_RESUMEN + " TEXT, ");
        query.append(COL_CATEGORIA + " TEXT, ");
        // fechaPub is TEXT, so date strings sort correctly only when they all share one fixed,
        // zero-padded layout.
        query.append(COL_FECHA_PUB + " TEXT, ");
        query.append(COL_URL_CANONICA + " TEXT, ");
        query.append(COL_CX_SITEINDEX + " INTEGER, ");
        query.append(COL_TIPO_FORMATO + " TEXT, ");
        query.append(COL_IMAGEN + " TEXT, ");
        query.append(COL_IS3IDFP + " TEXT, ");
        query.append(COL_IS3FECHA + " TEXT, ");
        query.append(COL_SHARE_PATH + " TEXT, ");
        // totalComentarios is TEXT while the photo-gallery and video totals are INTEGER. Ordering
        // by the comment total therefore compares strings: "10" sorts before "9".
        query.append(COL_TOT_COMENTARIOS + " TEXT, ");
        query.append(COL_TOT_FOTOGALERIAS + " INTEGER, ");
        query.append(COL_TOT_VIDEOS + " INTEGER, ");
        // idPrograma and idCatPrograma are INTEGER here, whereas the Favoritos table stores its
        // program ids as TEXT.
        query.append(COL_ID_PROGRAMA + " INTEGER, ");
        query.append(COL_ID_CAT_PROGRAMA + " INTEGER, ");
        query.append(COL_FEED_URL + " TEXT, ");
        query.append(COL_IT + " TEXT, ");
        query.append(COL_PORIGEN + " TEXT, ");
        // idplaza and tipoelemento are TEXT here, while the Favoritos table declares its matching
        // columns INTEGER.
        query.append(COL_IDPLAZA + " TEXT, ");
        query.append(COL_TIPOELEMENTO + " TEXT, ");
        query.append(COL_TITULO_NOTA + " TEXT, ");
        query.append(COL_AUTOR + " TEXT, ");
        query.append(COL_CIUDAD + " TEXT, ");
        query.append(COL_FECHA_HORA + " TEXT, ");
        query.append(COL_CONTENIDO + " TEXT, ");
        query.append(COL_MP3 + " TEXT, ");
        query.append(COL_MP3_TIPOWSS + " TEXT, ");
        // SQLite has no boolean type, so any true or false value in isOas is stored as an integer.
        query.append(COL_OAS+ " INTEGER, ");
        // url is the last column and has no trailing comma, which the closing parenthesis appended
        // next requires.
        query.append(COL_URL + " TEXT");

        query.append(");");

        // Throws SQLException if Noticias already exists, because the statement has no IF NOT
        // EXISTS. Call delete first to rebuild the table.
        db.execSQL(query.toString());
    }

    /**
     * Método para eliminar la tabla
     * @param db SQLiteDatabase
     */
    public static void delete(SQLiteDatabase db){
        // IF EXISTS lets this run when the table is absent. create must run again before the table
        // is used.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
