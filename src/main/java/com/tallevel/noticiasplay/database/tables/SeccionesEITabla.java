/*
 * Declares the Seccion_Edicion_Impresa table for printed-edition sections as column-name
 * constants. onCreate assembles its CREATE statement with a StringBuilder, onUpgrade drops and
 * rebuilds it, and remove only drops it. The private constructor limits the class to its static
 * members.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Secciones de Ediciones Impresas.
 */
public final class SeccionesEITabla {

    /**
     * Stored as a TEXT column and created together with the other columns, even though it is
     * declared apart from them.
     */
    public static final String NEXUS_IDS = "nexus_ids";

	private SeccionesEITabla(){
		
	}
	
    public static final String TABLE_NAME = "Seccion_Edicion_Impresa";

    public static final String PUBLICACION = "IdPublicacion";
    public static final String ID = "Id";
    public static final String NOMBRE = "Nombre";
    public static final String ISTODAY = "IsToday";
    public static final String FECHA_PUBLICACION = "FechaPublicacion";
    public static final String POSICION = "Posicion";

    public static final String PAGINASUNIDAS = "PaginasUnidas";
    public static final String ASPECT = "Aspect";
    public static final String CORTAR = "Cortar";
    public static final String IMGPORTADA = "ImgPortada";
    public static final String URL_CANONICA = "urlc";
    public static final String LIBRE = "Libre";
    public static final String BROWSING_BEHAVIOR_TO_SHOW = "BrowsingBehaviorToShow";


    /**
     * The key is the triple (Id, IdPublicacion, IsToday), so one section id can be stored once per
     * IsToday value within the same publication. Id is TEXT here, and Aspect is the only REAL
     * column.
     */
    public static void onCreate(final SQLiteDatabase db) {
        final StringBuilder sbQuery = new StringBuilder();

        sbQuery.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        sbQuery.append(ID).append(" TEXT, ");
        sbQuery.append(PUBLICACION).append(" INTEGER, ");
        sbQuery.append(NOMBRE).append(" TEXT, ");
        sbQuery.append(FECHA_PUBLICACION).append(" TEXT, ");
        sbQuery.append(PAGINASUNIDAS).append(" INTEGER, ");
        sbQuery.append(ASPECT).append(" REAL, ");
        sbQuery.append(CORTAR).append(" INTEGER, ");
        sbQuery.append(LIBRE).append(" INTEGER, ");
        sbQuery.append(IMGPORTADA).append(" TEXT, ");
        sbQuery.append(URL_CANONICA).append(" TEXT, ");
        sbQuery.append(ISTODAY).append(" INTEGER, ");
        sbQuery.append(POSICION).append(" INTEGER, ");
        sbQuery.append(NEXUS_IDS).append(" TEXT, ");
        sbQuery.append(BROWSING_BEHAVIOR_TO_SHOW).append(" INTEGER, ");

        // The last column clause already ends with a comma, so the key clause follows it directly
        // and the statement stays valid.
        sbQuery.append(" PRIMARY KEY (");
        sbQuery.append(ID).append(',');
        sbQuery.append(PUBLICACION).append(',');
        sbQuery.append(ISTODAY);
        sbQuery.append(")");
        sbQuery.append(" );");

        db.execSQL(sbQuery.toString());
    }


    /**
     * Any rows are lost whatever versions are passed: the table is dropped and onCreate rebuilds
     * it empty.
     */
    public static void onUpgrade(final SQLiteDatabase db, final int db_version, final int code_version) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Unlike onUpgrade, this leaves no table behind, so onCreate must run before the next use.
     */
    public static void remove(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
