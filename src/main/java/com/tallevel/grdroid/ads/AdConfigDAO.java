/*
 * Stores ad position settings and the Nexus keyword catalog in SQLite and rebuilds AdConfig
 * objects from them. Saving the settings replaces the whole table inside a transaction while
 * keeping each position's last close time. Saving the catalog writes one row per keyword and
 * placement, plus a table of default keywords. The getConfig variants that build a config from a
 * position or from keywords end by filling its placements from the catalog: first for the
 * requested keywords and, when that yields nothing, for the default keywords. With multiApp the
 * catalog tables are written and read only for the given idApp, while the ad config table is
 * shared.
 */
package com.tallevel.grdroid.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuraciones de anuncios y catalogo Nexus. Una configuracion leida trae los placements que el
 * catalogo da a sus palabras clave (o a las de por defecto). Con multiApp el catalogo se guarda y
 * se lee por idApp.
 */
public class AdConfigDAO {

    private static final String TAG = "AdConfigDAO";

    private final SQLiteDatabase db;
    /**
     * When true, catalog and default-keyword rows carry an app id column, and every catalog delete
     * and query is limited to one idApp.
     */
    private final boolean multiApp;

    public AdConfigDAO(SQLiteDatabase db, boolean multiApp) {
        this.db = db;
        this.multiApp = multiApp;
    }

    public boolean hasAdConfigs() {
        return DatabaseUtils.queryNumEntries(db, AdConfigTable.TABLE_NAME) > 0;
    }

    public boolean hasPlacements() {
        return DatabaseUtils.queryNumEntries(db, NexusCatalogTable.TABLE_NAME) > 0;
    }

    /**
     * Reemplaza todas las configuraciones; una posicion que ya estaba conserva la hora en que se
     * cerro.
     */
    public boolean saveAdConfigs(List<? extends AdConfig> configs) {
        // Close times are read before the delete so that a position present in the new list gets
        // its old timestamp back; a new position gets 0, which AdConfig.shouldShowAd treats as
        // closed long ago.
        Map<String, Long> cierres = new HashMap<>();
        // Read, delete and inserts share one transaction: an SQLException is logged and returns
        // false, and endTransaction without setTransactionSuccessful rolls everything back,
        // leaving the old rows.
        db.beginTransaction();
        try (Cursor c = db.query(AdConfigTable.TABLE_NAME, new String[]{AdConfigTable.POSICION,
                AdConfigTable.TIMESTAMP}, null, null, null, null, null)) {
            while (c.moveToNext()) cierres.put(c.getString(0), c.getLong(1));
            db.delete(AdConfigTable.TABLE_NAME, null, null);
            for (AdConfig adc : configs) {
                Long cierre = cierres.get(adc.posicion);
                ContentValues values = new ContentValues();
                values.put(AdConfigTable.POSICION, adc.posicion);
                values.put(AdConfigTable.JSON, adc.json);
                values.put(AdConfigTable.TIMESTAMP, cierre != null ? cierre : 0);
                db.insertWithOnConflict(AdConfigTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "saveAdConfigs() " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false when no row has that position; no row is created.
     */
    public boolean saveTimestamp(String adName, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(AdConfigTable.TIMESTAMP, timestamp);
        return db.update(AdConfigTable.TABLE_NAME, values, AdConfigTable.POSICION + " = ?", new String[]{adName}) > 0;
    }

    public AdConfig getConfig(String adName) {
        return getConfig(adName, null);
    }

    /** La configuracion guardada para adName, o una vacia (que no se muestra). */
    public AdConfig getConfig(String adName, String idApp) {
        AdConfig adc = null;
        try (Cursor c = db.query(AdConfigTable.TABLE_NAME, new String[]{AdConfigTable.JSON, AdConfigTable.TIMESTAMP},
                AdConfigTable.POSICION + " = ?", new String[]{adName}, null, null, null)) {
            if (c.moveToFirst()) {
                // The stored JSON is parsed by AdvertisementPlacement; unreadable JSON or a failed
                // query is logged and handled like a missing row.
                adc = new AdConfigParser.AdvertisementPlacement(new JSONObject(c.getString(0)));
                adc.timestamp = c.getLong(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "getConfig(" + adName + ") " + e.getMessage());
        }
        if (adc == null) {
            adc = new AdConfig();
            adc.posicion = adName;
        }
        // Placements always come from the catalog for the config's keywords and replace whatever
        // the JSON held; null keywords fall back to the default keywords.
        adc.arrPlacements = getPlacements(adc.arrNexusIndex, null, -1, idApp);
        return adc;
    }

    public AdConfig getConfig(String[] keywords, String adNodeType, int adType, String idApp) {
        return getConfig(keywords, adNodeType, adType, -1, idApp, null);
    }

    public AdConfig getConfig(String[] keywords, String adNodeType, int adType, int skin, String idApp) {
        return getConfig(keywords, adNodeType, adType, skin, idApp, null);
    }

    public AdConfig getConfig(String[] keywords, String adNodeType, int adType, String idApp, String format) {
        return getConfig(keywords, adNodeType, adType, -1, idApp, format);
    }

    /** Los placements de las palabras clave de adc (null da una configuracion vacia). */
    public AdConfig getConfig(AdConfig adc, String idApp) {
        // A null config is returned as an empty one with no catalog lookup.
        if (adc == null) return new AdConfig();
        adc.arrPlacements = getPlacements(adc.arrNexusIndex, null, -1, idApp);
        return adc;
    }

    /**
     * La configuracion de la posicion format (o una vacia) con adType y los placements de keywords
     * del tipo de nodo adNodeType y skin dados (null / -1: cualquiera).
     */
    private AdConfig getConfig(String[] keywords, String adNodeType, int adType, int skin, String idApp, String format) {
        // format names a saved position whose url, interval and close time are kept; adType and
        // keywords are then overwritten, and placements are filtered by node type and skin.
        AdConfig adc = format != null ? getConfig(format, idApp) : new AdConfig();
        adc.adType = adType;
        adc.arrNexusIndex = keywords;
        adc.arrPlacements = getPlacements(keywords, adNodeType, skin, idApp);
        return adc;
    }

    public boolean saveNexusCatalog(List<? extends Keyword> keywords, List<? extends Placement> placements, String idApp) {
        // Placements are indexed by id, so a later one with the same id replaces the earlier; an
        // id named by a keyword but absent from this list gets no row.
        Map<String, Placement> porId = new HashMap<>();
        for (Placement p : placements) porId.put(p.id, p);
        // Without multiApp both tables are emptied entirely; with it, only idApp's rows are
        // removed.
        String where = multiApp ? NexusCatalogTable.ID_APP + " = ?" : null;
        String[] args = multiApp ? new String[]{idApp} : null;
        db.beginTransaction();
        try {
            db.delete(NexusCatalogTable.TABLE_NAME, where, args);
            db.delete(DefaultKeywordsTable.TABLE_NAME, where, args);
            for (Keyword k : keywords) {
                ContentValues values = new ContentValues();
                values.put(NexusCatalogTable.KEYWORD, k.keyword);
                if (multiApp) values.put(NexusCatalogTable.ID_APP, idApp);
                // The default-keyword row is inserted before tipo and skin are added to values, so
                // it carries only the keyword and, with multiApp, the app id.
                if (k.porDefecto) db.insertOrThrow(DefaultKeywordsTable.TABLE_NAME, null, values);
                values.put(NexusCatalogTable.TIPO, k.tipo);
                values.put(NexusCatalogTable.SKIN, k.skin);
                // values is reused and each insert overwrites the placement columns, giving one
                // catalog row per keyword and placement: a keyword with placements p1 and p2
                // yields two rows.
                for (String id : k.placements) {
                    Placement p = porId.get(id);
                    if (p == null) continue;
                    values.put(NexusCatalogTable.ID_PLACEMENT, p.id);
                    values.put(NexusCatalogTable.ANCHO, p.width);
                    values.put(NexusCatalogTable.ALTO, p.height);
                    values.put(NexusCatalogTable.TOP_PADDING, p.topPadding);
                    // A failed insert throws SQLException, which rolls back the whole catalog,
                    // including the deletes, and returns false.
                    db.insertOrThrow(NexusCatalogTable.TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "saveNexusCatalog() " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private List<Placement> getPlacements(String[] keywords, String tipo, int skin, String idApp) {
        // If keywords is null or none of them match, the default keywords are queried instead; for
        // example keywords {x} with no catalog rows give the default keywords' placements.
        List<Placement> lst = keywords != null ? consultaPlacements(keywords, tipo, skin, idApp) : new ArrayList<>();
        return lst.isEmpty() ? consultaPlacements(null, tipo, skin, idApp) : lst;
    }

    /** Sin keywords, las de por defecto. Cada placement una vez, en el orden del catalogo. */
    private List<Placement> consultaPlacements(String[] keywords, String tipo, int skin, String idApp) {
        // A null idApp matches rows whose app id is the empty string.
        String app = idApp != null ? idApp : "";
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(NexusCatalogTable.KEYWORD).append(" IN (");
        if (keywords == null) {
            where.append("SELECT ").append(DefaultKeywordsTable.KEYWORD).append(" FROM ").append(DefaultKeywordsTable.TABLE_NAME);
            if (multiApp) {
                where.append(" WHERE ").append(DefaultKeywordsTable.ID_APP).append(" = ?");
                args.add(app);
            }
        } else {
            // Null keywords are skipped; each remaining keyword adds one placeholder, with commas
            // between them.
            for (String k : keywords) {
                if (k == null) continue;
                where.append(args.isEmpty() ? "?" : ",?");
                args.add(k);
            }
        }
        where.append(")");
        // Optional filters append their conditions and arguments in the same order as their
        // placeholders. With multiApp, keywords {a, null, b}, tipo t and skin 2 give KEYWORD IN
        // (?,?) AND TIPO = ? AND SKIN = ? AND ID_APP = ? with the arguments a, b, t, 2 and the app
        // id.
        if (tipo != null) {
            where.append(" AND ").append(NexusCatalogTable.TIPO).append(" = ?");
            args.add(tipo);
        }
        // A negative skin means any skin.
        if (skin >= 0) {
            where.append(" AND ").append(NexusCatalogTable.SKIN).append(" = ?");
            args.add(String.valueOf(skin));
        }
        if (multiApp) {
            where.append(" AND ").append(NexusCatalogTable.ID_APP).append(" = ?");
            args.add(app);
        }
        List<Placement> lst = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try (Cursor c = db.query(NexusCatalogTable.TABLE_NAME, new String[]{NexusCatalogTable.ID_PLACEMENT,
                NexusCatalogTable.ANCHO, NexusCatalogTable.ALTO, NexusCatalogTable.TOP_PADDING},
                where.toString(), args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                // A placement linked to several matching keywords appears once, with the size and
                // padding of the first row read.
                if (!ids.add(c.getString(0))) continue;
                Placement p = new Placement();
                p.id = c.getString(0);
                p.width = c.getInt(1);
                p.height = c.getInt(2);
                p.topPadding = c.getInt(3);
                lst.add(p);
            }
        }
        return lst;
    }
}
