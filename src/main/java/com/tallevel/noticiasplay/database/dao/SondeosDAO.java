package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.noticiasplay.database.tables.SondeoTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Votos del usuario en los sondeos: que opcion eligio en cada uno.
 */
public class SondeosDAO {

    private static final String TAG = "SondeosDAO";

    private final SQLiteDatabase db;

    public SondeosDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Conserva solo los votos de los sondeos vigentes (lSondeos) y devuelve cuantos borro. Una
     * lista vacia o null borra todos.
     */
    public int updateSondeos(Context context, List<String> lSondeos) {
        int n = lSondeos == null ? 0 : lSondeos.size();
        StringBuilder where = new StringBuilder(SondeoTable.COL_ID_SONDEO).append(" NOT IN (");
        for (int i = 0; i < n; i++) where.append(i == 0 ? "?" : ",?");
        where.append(")");
        String[] args = n == 0 ? null : lSondeos.toArray(new String[0]);
        int deleted = db.delete(SondeoTable.TABLE_NAME, where.toString(), args);
        Log.d(TAG, "updateSondeos() deleted: " + deleted);
        return deleted;
    }

    /**
     * Un nuevo voto en el mismo sondeo reemplaza al anterior.
     */
    public void saveSondeo(Context context, String idSondeo, int idOpcion) {
        ContentValues values = new ContentValues();
        values.put(SondeoTable.COL_ID_SONDEO, idSondeo);
        values.put(SondeoTable.COL_ID_OPCION, idOpcion);
        db.insertWithOnConflict(SondeoTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Map<String, Integer> getSondeos(Context context) {
        Map<String, Integer> sondeos = new HashMap<>();
        try (Cursor c = db.query(SondeoTable.TABLE_NAME, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                sondeos.put(c.getString(c.getColumnIndexOrThrow(SondeoTable.COL_ID_SONDEO)),
                        c.getInt(c.getColumnIndexOrThrow(SondeoTable.COL_ID_OPCION)));
            }
        }
        return sondeos;
    }
}
