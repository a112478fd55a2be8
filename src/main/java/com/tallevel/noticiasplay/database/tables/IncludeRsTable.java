/*
 * Declares the SQLite table of Html text stored per news id and product id, with an ItemIndex and
 * a Dominio column, and creates or rebuilds it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class IncludeRsTable
{
    public static final String T_NAME = "IncludeRsTable";
    public static final String C_NEWS_ID    = "NewsId";
    public static final String C_PRODUCT_ID = "ProductId";
    public static final String C_INDEX      = "ItemIndex";
    public static final String C_HTML       = "Html";
    public static final String C_DOMINIO     = "Dominio";

    /**
     * This shared suffix is used for the three integer columns. It already carries the trailing
     * comma, so it cannot end the column list.
     */
    private static final String INTEGER = " INTEGER, ";

    public static void create(SQLiteDatabase db)
    {
        // No column is NOT NULL and no key is declared, so several rows with the same NewsId and
        // ItemIndex can exist together.
        db.execSQL("CREATE TABLE "+ T_NAME + " ("+
                C_NEWS_ID       + INTEGER     +
                C_PRODUCT_ID    + INTEGER     +
                C_INDEX         + INTEGER +
                C_HTML          + " TEXT, "   +
                C_DOMINIO       + " TEXT" +
                ");");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Rebuilding drops every stored Html row before creating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
        create(db);
    }

}
