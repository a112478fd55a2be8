/*
 * Describes the SQLite table that places news items in sections, with one row per placement. Each
 * row holds a default position, four alternate positions and sizes labelled A to D, a style id and
 * name, color columns, and width and height pairs for small, regular and big sizes. create
 * assembles the CREATE TABLE statement in a StringBuilder and runs it. delete drops the table, so
 * calling delete and then create rebuilds it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class NoticiasSeccionTable
{
    public static final String TABLE_NAME       = "NoticiasSeccion";

    public static final String COL_SECTIONID    = "sectionId";
    public static final String COL_SECTION_UID  = "sectionUid";
    public static final String COL_NEWSID       = "newsId";
    public static final String COL_IDPRODUCTO   = "productId";
    public static final String COL_CONTENT_TYPE = "contentType";
    public static final String COL_POS			= "posDefault";
    public static final String COL_POS_A		= "posA";
    public static final String COL_POS_B		= "posB";
    public static final String COL_POS_C		= "posC";
    public static final String COL_POS_D		= "posD";
    public static final String COL_SIZE_A		= "sizeA";
    public static final String COL_SIZE_B		= "sizeB";
    public static final String COL_SIZE_C		= "sizeC";
    public static final String COL_SIZE_D		= "sizeD";
    public static final String COL_STYLE_ID		= "styleId";
    public static final String COL_STYLE_NAME	= "styleName";
    public static final String COL_RIELCOLOR	= "rielColor";
    public static final String COL_SCOLOR		= "color";
    public static final String COL_SBORDERCOLOR = "borderColor";
    public static final String COL_TEXTCOLOR	= "textColor";
    public static final String COL_CSIZE_SMALL_WIDTH = "csizeSmallWidth";
    public static final String COL_CSIZE_SMALL_HEIGHT = "csizeSmallHeight";
    public static final String COL_CSIZE_REGULAR_WIDTH = "csizeRegularWidth";
    public static final String COL_CSIZE_REGULAR_HEIGHT = "csizeRegularHeight";
    public static final String COL_CSIZE_BIG_WIDTH = "csizeBigWidth";
    public static final String COL_CSIZE_BIG_HEIGHT = "csizeBigHeight";

    private NoticiasSeccionTable()
    { }

    public static void create(SQLiteDatabase db){
        // The builder starts with the table name and the opening parenthesis. Each column below
        // appends its own ", " separator except the last one.
        StringBuilder query = new StringBuilder("CREATE TABLE " + TABLE_NAME + " (");

        // sectionId, newsId, productId and posDefault are NOT NULL, so an insert that leaves any
        // of them out fails. The other columns are NULL when not given.
        query.append(COL_SECTIONID + " INTEGER NOT NULL, ");
        query.append(COL_SECTION_UID + " INTEGER, ");
        query.append(COL_NEWSID + " INTEGER NOT NULL, ");
        query.append(COL_IDPRODUCTO + " INTEGER NOT NULL, ");
        query.append(COL_CONTENT_TYPE + " INTEGER, ");
        query.append(COL_POS + " INTEGER NOT NULL, ");
        // posA to posD and sizeA to sizeD are nullable INTEGER columns. A reader should check
        // Cursor.isNull before calling getInt, to tell a missing value from a stored zero.
        query.append(COL_POS_A + " INTEGER, ");
        query.append(COL_POS_B + " INTEGER, ");
        query.append(COL_POS_C + " INTEGER, ");
        query.append(COL_POS_D + " INTEGER, ");
        query.append(COL_SIZE_A + " INTEGER, ");
        query.append(COL_SIZE_B + " INTEGER, ");
        query.append(COL_SIZE_C + " INTEGER, ");
        query.append(COL_SIZE_D + " INTEGER, ");
        query.append(COL_STYLE_ID + " INTEGER, ");
        // The style name and the color columns are TEXT, so each value is kept exactly as the
        // string that was written.
        query.append(COL_STYLE_NAME + " TEXT, ");
        query.append(COL_RIELCOLOR + " TEXT, ");
        query.append(COL_SCOLOR + " TEXT, ");
        query.append(COL_SBORDERCOLOR + " TEXT, ");
        query.append(COL_TEXTCOLOR + " TEXT, ");
        // The six csize columns form width and height pairs for the small, regular and big
        // classes. All of them are nullable INTEGER.
        query.append(COL_CSIZE_SMALL_WIDTH + " INTEGER, ");
        query.append(COL_CSIZE_SMALL_HEIGHT + " INTEGER, ");
        query.append(COL_CSIZE_REGULAR_WIDTH + " INTEGER, ");
        query.append(COL_CSIZE_REGULAR_HEIGHT + " INTEGER, ");
        query.append(COL_CSIZE_BIG_WIDTH + " INTEGER, ");
        // The last column has no trailing comma, so the closing parenthesis appended next gives
        // valid SQL.
        query.append(COL_CSIZE_BIG_HEIGHT + " INTEGER");

        query.append(");");

        // Throws SQLException if the table already exists, because the statement has no IF NOT
        // EXISTS.
        db.execSQL(query.toString());
    }

    /**
     * IF EXISTS keeps this harmless when the table is missing. All stored placements are lost.
     */
    public static void delete(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

}
