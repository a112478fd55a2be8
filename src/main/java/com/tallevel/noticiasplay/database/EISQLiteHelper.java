/*
 * Creates and upgrades the separate print-edition SQLite database, handing schema work to four
 * table classes for sections, pages, articles and the section menu.
 */
package com.tallevel.noticiasplay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallevel.grdroid.utilerias.InfoGR;
import com.tallevel.noticiasplay.database.tables.ArticulosEITabla;
import com.tallevel.noticiasplay.database.tables.MenuSeccionesEITable;
import com.tallevel.noticiasplay.database.tables.PaginasEITabla;
import com.tallevel.noticiasplay.database.tables.SeccionesEITabla;

class EISQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "noticias_ei_Android.db";

    EISQLiteHelper(Context context) {
        // The schema version is the app's version code, so installing a build with a higher code
        // runs onUpgrade on all four tables even when none changed.
        super(context, DATABASE_NAME, null, InfoGR.getVersionCode(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SeccionesEITabla.onCreate(db);
        PaginasEITabla.onCreate(db);
        ArticulosEITabla.onCreate(db);
        MenuSeccionesEITable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SeccionesEITabla.onUpgrade(db, oldVersion, newVersion);
        PaginasEITabla.onUpgrade(db, oldVersion, newVersion);
        ArticulosEITabla.onUpgrade(db, oldVersion, newVersion);
        MenuSeccionesEITable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Only when the handle passed in reports it is closed, the file at the same path is opened
        // again without localized collators and created if missing.
        if (!db.isOpen())
        {
            SQLiteDatabase.openDatabase(
                    db.getPath(),null,SQLiteDatabase.NO_LOCALIZED_COLLATORS
                            | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
    }
}
