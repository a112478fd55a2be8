/*
 * Defines the SQLite table named PrimeTable, with one row per media item, and creates or rebuilds
 * it. Each row holds news and product ids, media and video types, texts, image, video, discover
 * and share URLs, and program fields. create joins each column name with a shared type suffix to
 * build the statement. upgrade drops the table and calls create.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class PrimeTable
{
    public static final String T_NAME           = "PrimeTable";
    /**
     * Id is a plain INTEGER column, not a primary key, so SQLite adds no uniqueness or automatic
     * numbering for it.
     */
    public static final String C_ID             = "Id";
// Column names
    public static final String C_NEWS_ID		 = "NewsId";
    public static final String C_PRODUCT_ID 	 = "ProductId";
    public static final String C_MEDIA_TYPE 	 = "MediaType";
    public static final String C_IS3IDFP 		 = "Is3idfp";
    public static final String C_IS3FECHAPUB = "Is3fechapub";
    public static final String C_IMAGEN_URL	 = "ImagenUrl";
    public static final String C_CATEGORIA       = "Categoria";
    public static final String C_TITULO		     = "Titulo";
    public static final String C_RESUMEN		 = "Resumen";
    public static final String C_PIE			 = "Pie";
    public static final String C_VIDEO_URL	     = "VideoUrl";
    public static final String C_DISCOVER_URL    = "DiscoverUrl";
    public static final String C_PROVIDER_ID_VIDEO = "ProviderIdVideo";
    public static final String C_TIPO_VIDEO 	 = "TipoVideo";
    public static final String C_SHARE_PATH 	 = "SharePath";
    public static final String C_ID_PROGRAMA	 = "idPrograma";
    public static final String C_ID_CAT_PROGRAMA= "idCatPrograma";
    public static final String C_FEED_URL		 = "feedUrl";

    /**
     * Both suffixes end with a comma, so every column built with them must be followed by another
     * column. The last column writes its own " TEXT);" ending instead.
     */
    private static String INTEGER = " INTEGER, ";
    private static String TEXT    = " TEXT, ";

    private PrimeTable() { }

    public static void create(SQLiteDatabase db)
    {
        String CREATE_TABLE_SCRIPT;
        // No column is NOT NULL and no key is declared, so duplicate rows are accepted. The column
        // order here differs from the order of the constants, which matters only to code that
        // reads columns by index.
        CREATE_TABLE_SCRIPT = "CREATE TABLE " + T_NAME + " ("+
                C_ID +               INTEGER +
                C_NEWS_ID +          INTEGER +
                C_PRODUCT_ID +       INTEGER +
                C_MEDIA_TYPE +       INTEGER +
                C_TIPO_VIDEO +       INTEGER +
                C_IS3IDFP +          TEXT    +
                C_IS3FECHAPUB +      TEXT    +
                C_VIDEO_URL +        TEXT    +
                C_PROVIDER_ID_VIDEO +      TEXT    +
                C_CATEGORIA +        TEXT +
                C_IMAGEN_URL +       TEXT +
                C_TITULO +           TEXT +
                C_RESUMEN +          TEXT +
                C_DISCOVER_URL +     TEXT +
                C_SHARE_PATH  +      TEXT +
                C_PIE +              TEXT +
                C_ID_CAT_PROGRAMA  + INTEGER +
                C_ID_PROGRAMA  +      INTEGER +
                C_FEED_URL +         " TEXT);";

        // Throws SQLException if PrimeTable already exists, because the statement has no IF NOT
        // EXISTS.
        db.execSQL(CREATE_TABLE_SCRIPT);
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The version numbers are ignored. The table is dropped with all its rows and then rebuilt
        // through create.
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
        create(db);
    }

}
