/*
 * Declares the Styles table. Each row ties a style name and numeric id to one property within a
 * group, with optional color, bgcolor, size, margin, radius, layout, bold, scale and always values
 * stored as INTEGER. create builds the table and delete drops it.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tabla que almacena los estilos.
 */
public final class StylesTable {

    public static final String TABLE_NAME = "Styles";

    public static final String COL_STYLE = "style";
    public static final String COL_STYLE_ID = "styleId";
    public static final String COL_PROPERTY = "property";
    public static final String COL_GROUP = "grupo";
    public static final String COL_COLOR = "color";
    public static final String COL_BGCOLOR = "bgcolor";
    public static final String COL_SIZE = "size";
    public static final String COL_MARGIN = "margin";
    public static final String COL_RADIUS = "radius";
    public static final String COL_LAYOUT = "layout";
    public static final String COL_BOLD = "bold";
    public static final String COL_SCALE = "scale";
    public static final String COL_ALWAYS = "always";

    private StylesTable() {

    }

    /**
     * There is no primary key, so repeated rows for the same style and property are all kept.
     * style, styleId, property and grupo are NOT NULL, and an insert without one of them fails.
     * Colors are INTEGER columns, so they are stored as numbers, not text.
     */
    public static void create(final SQLiteDatabase db) {

        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COL_STYLE + " TEXT NOT NULL, " +
                        COL_STYLE_ID + " INTEGER NOT NULL, " +
                        COL_PROPERTY + " TEXT NOT NULL, " +
                        COL_GROUP + " INTEGER NOT NULL, " +
                        COL_COLOR + " INTEGER, " +
                        COL_BGCOLOR + " INTEGER, " +
                        COL_SIZE + " INTEGER, " +
                        COL_MARGIN + " INTEGER, " +
                        COL_RADIUS + " INTEGER, " +
                        COL_LAYOUT + " INTEGER, " +
                        COL_BOLD + " INTEGER, " +
                        COL_SCALE + " INTEGER, " +
                        COL_ALWAYS + " INTEGER" +
                        ");");
    }

    /**
     * Only drops the table; its rows are lost and create must run before it is used again.
     */
    public static void delete(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
