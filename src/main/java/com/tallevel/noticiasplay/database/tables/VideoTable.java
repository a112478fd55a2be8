/*
 * Defines the Videos table as column-name constants plus a create and delete pair. A row describes
 * a video with its product, title, type, summary, video, image and discover URLs, and program,
 * channel and category ids. The private constructor limits the class to static use.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class VideoTable {

    private VideoTable() {

    }

    public static final String TABLE_NAME = "Videos";
    public static final String COL_ID = "idVideo";
    public static final String COL_ID_PRODUCTO = "idProducto";
    public static final String COL_TITULO = "titulo";
    public static final String COL_TIPO = "tipoVideo";
    public static final String COL_RESUMEN = "resumen";
    public static final String COL_LIBRE = "libre";
    public static final String COL_TIPOWSS = "tipowss";
    public static final String COL_PROVIDER_VIDEO_ID = "ProvideridVideo";
    public static final String COL_VIDEO_URL = "videoUrl";
    public static final String COL_IMG_URL = "imgUrl";
    public static final String COL_DISCOVER_URL = "discoverUrl";
    /**
     * The constant name differs from the column name siteIndex, so queries must use the constant's
     * value and not its name.
     */
    public static final String COL_CX_SITEINDEX = "siteIndex";
    public static final String COL_IT = "it";
    public static final String COL_URL_CANONICA = "urlc";
    public static final String COL_ID_PROGRAMA = "idPrograma";
    public static final String COL_ID_CANAL = "idCanal";
    public static final String COL_ID_CAT_PROGRAMA = "idCatPrograma";
    public static final String COL_FEED_URL = "feedUrl";
    public static final String COL_NOMBRE = "nombre";

    /**
     * Five columns are NOT NULL (idVideo, idProducto, titulo, tipoVideo and libre), and an insert
     * without any of them fails. No key is declared, so the same idVideo may be stored more than
     * once. The program, channel and category ids are TEXT, unlike idVideo and idProducto.
     */
    public static void create(final SQLiteDatabase db) {
        db.execSQL(
                // Create "Videos" Table
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COL_ID + " INTEGER NOT NULL, " +
                        COL_ID_PRODUCTO + " INTEGER NOT NULL, " +
                        COL_TITULO + " TEXT NOT NULL, " +
                        COL_TIPO + " INTEGER NOT NULL, " +
                        COL_RESUMEN + " TEXT, " +
                        COL_LIBRE + " INTEGER NOT NULL, " +
                        COL_TIPOWSS + " TEXT, " +
                        COL_PROVIDER_VIDEO_ID + " TEXT, " +
                        COL_VIDEO_URL + " TEXT, " +
                        COL_IMG_URL + " TEXT, " +
                        COL_DISCOVER_URL + " TEXT, " +
                        COL_IT + " TEXT, " +
                        COL_URL_CANONICA + " TEXT, " +
                        COL_CX_SITEINDEX + " TEXT, " +
                        COL_ID_CANAL + " TEXT, " +
                        COL_ID_PROGRAMA + " TEXT, " +
                        COL_ID_CAT_PROGRAMA + " TEXT, " +
                        COL_FEED_URL + " TEXT, " +
                        COL_NOMBRE + " TEXT" +
                        ");");
    }

    /**
     * Drops the table and its rows; create must run again before use. IF EXISTS keeps a second
     * call from failing.
     */
    public static void delete(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
