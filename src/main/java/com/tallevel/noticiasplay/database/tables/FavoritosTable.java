/*
 * Describes the SQLite table that stores favorites, with one wide row per saved item. Each row
 * holds the item's product id and type, its texts and dates, image, audio, video and share URLs,
 * its counters and its program fields. onCreate builds the CREATE TABLE statement one column at a
 * time in a StringBuilder and runs it. delete drops the table. To rebuild the table, call delete
 * and then onCreate, because delete alone leaves no table behind.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FavoritosTable
{
    public static final String TABLE_NAME = "Favoritos";

    public static final String COL_ID                   = "id";
    public static final String COL_ID_PRODUCTO          = "idProducto";
    public static final String COL_TIPO                 = "tipo";
    public static final String COL_IMAGEN_URL           = "imagenUrl";
    public static final String COL_IS_LIBRE             = "isLibre";
    public static final String COL_TITULO               = "titulo";
    public static final String COL_RESUMEN              = "resumen";
    public static final String COL_CATEGORIA            = "categoria";
    public static final String COL_FECHA_PUB            = "fecha";
    public static final String COL_IS3IDFP              = "is3idfp";
    public static final String COL_IS3FECHA             = "is3fechapub";
    public static final String COL_SHARE_PATH           = "sharePath";
    public static final String COL_TOTAL_FOTOGALERIAS   = "totalFotogalerias";
    public static final String COL_TOTAL_VIDEOS         = "totalVideos";
    public static final String COL_ID_PLAZA             = "idPlaza";
    public static final String COL_TIPO_ELEMENTO        = "tipoElemento";
    public static final String COL_AUTOR                = "autor";
    public static final String COL_CIUDAD               = "ciudad";
    public static final String COL_FECHA_HORA           = "fechaHora";
    public static final String COL_TEXTO                = "texto";
    public static final String COL_MP3_URL              = "mp3Url";
    public static final String COL_MP3_SHARE_PATH       = "mp3SharePath";
    public static final String COL_VIDEO_URL            = "videoUrl";
    public static final String COL_DISCOVER_URL         = "discoverUrl";
    public static final String COL_PROVIDER_ID_VIDEO    = "providerIdVideo";
    public static final String COL_TIPO_VIDEO           = "tipoVideo";
    public static final String COL_ID_PROGRAMA          = "idPrograma";
    public static final String COL_ID_CATEGORIA_PROGRAMA= "idCategoriaPrograma";
    public static final String COL_FEED_URL             = "feedUrl";
    public static final String COL_SOURCE_URL           = "sourceURL";

    /**
     * The private constructor keeps the class a holder of static names and methods.
     */
    private FavoritosTable() { }

    /**
     * Método para crear la tabla
     * @param db SQLiteDatabase
     */
    public static void onCreate(SQLiteDatabase db){
        // Each append adds a column definition that ends in a comma and a space. Only the last
        // column leaves it out, because SQLite rejects a trailing comma before the closing
        // parenthesis.
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE " + TABLE_NAME + " (");

        // id is INTEGER PRIMARY KEY and so aliases the rowid. An insert without an id gets the
        // largest existing id plus one: for example, 8 after rows 1 to 7.
        query.append(COL_ID + " INTEGER PRIMARY KEY, ");
        query.append(COL_ID_PRODUCTO + " INTEGER, ");
        query.append(COL_TIPO + " INTEGER, ");
        query.append(COL_IMAGEN_URL + " TEXT, ");
        // SQLite has no boolean type, so any true or false value in isLibre is held as an integer.
        query.append(COL_IS_LIBRE + " INTEGER, ");
        query.append(COL_TITULO + " TEXT, ");
        query.append(COL_RESUMEN + " TEXT, ");
        query.append(COL_CATEGORIA + " TEXT, ");
        // fecha and the other date columns are TEXT. Ordering by them sorts strings, which follows
        // time order only when every value uses the same fixed, zero-padded layout.
        query.append(COL_FECHA_PUB + " TEXT, ");
        query.append(COL_IS3IDFP + " TEXT, ");
        query.append(COL_IS3FECHA + " TEXT, ");
        query.append(COL_SHARE_PATH + " TEXT, ");
        // totalFotogalerias and totalVideos are INTEGER, so numeric comparisons and sums on them
        // work without conversion.
        query.append(COL_TOTAL_FOTOGALERIAS + " INTEGER, ");
        query.append(COL_TOTAL_VIDEOS + " INTEGER, ");
        query.append(COL_ID_PLAZA + " INTEGER, ");
        query.append(COL_TIPO_ELEMENTO + " INTEGER, ");
        query.append(COL_AUTOR + " TEXT, ");
        query.append(COL_CIUDAD + " TEXT, ");
        query.append(COL_FECHA_HORA + " TEXT, ");
        query.append(COL_TEXTO + " TEXT, ");
        query.append(COL_MP3_URL + " TEXT, ");
        query.append(COL_MP3_SHARE_PATH + " TEXT, ");
        query.append(COL_VIDEO_URL + " TEXT, ");
        query.append(COL_DISCOVER_URL + " TEXT, ");
        query.append(COL_PROVIDER_ID_VIDEO + " TEXT, ");
        query.append(COL_TIPO_VIDEO + " INTEGER, ");
        // idPrograma and idCategoriaPrograma are TEXT here, while the Noticias table declares its
        // program ids INTEGER. A number written into these columns is therefore stored as text.
        query.append(COL_ID_PROGRAMA + " TEXT, ");
        query.append(COL_ID_CATEGORIA_PROGRAMA + " TEXT, ");
        query.append(COL_FEED_URL + " TEXT, ");
        query.append(COL_SOURCE_URL + " TEXT ");

        query.append(");");

        // execSQL throws SQLException if the table already exists, because the statement has no IF
        // NOT EXISTS.
        db.execSQL(query.toString());
    }

    /**
     * Método para eliminar la tabla
     * @param db SQLiteDatabase
     */
    public static void delete(SQLiteDatabase db){
        // IF EXISTS makes the call harmless when the table is absent. Afterwards the stored
        // favorites are gone, and onCreate must run before the table is used again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
