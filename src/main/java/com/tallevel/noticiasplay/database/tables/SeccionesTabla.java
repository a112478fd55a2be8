/*
 * Keeps the schema of the Seccion table as one constant per column name, with static onCreate and
 * onUpgrade methods that build the table or drop and rebuild it. The columns hold a section's ids,
 * name, feed and canonical URLs, several INTEGER flags, a position, a text color, image URLs, a
 * checksum and a timestamp. Callers use the constants so that their queries match the created
 * columns.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tabla de Secciones.
 */
public final class SeccionesTabla {

	/**
	 * Private, so the class is only used through its static members.
	 */
	private SeccionesTabla(){
		
	}
	
    public static final String TABLE_NAME = "Seccion";
    public static final String ID = "Id";
    public static final String UID = "Uid";
    public static final String C_TIPO_PORTADA = "TipoPortada";
    public static final String NOMBRE = "Nombre";
    public static final String FEED_URL = "UrlFeed";
    public static final String NOMBRE_EI = "NombreEI";
    public static final String MEDIA = "Media";
    public static final String VISIBLE = "Visible";
    public static final String LIBRE = "Libre";
    public static final String BUSCADOR = "Buscador";
    public static final String GRCIDSUBC = "GrcIdSubc";
    public static final String COL_TIMESTAMP = "Timestamp";
    public static final String IS3IDFP = "Is3idfp";
    public static final String IS3FECHAPUB = "Is3FechaPub";
    public static final String ID_OPINION = "IdOpinion";
    public static final String CHECKSUM = "Checksum";
    public static final String URL_CANONICA = "urlc";

    public static final String ID_CATEG = "IdCateg";
    public static final String IS3IDMOD = "is3idmod";
    
    public static final String POSICION = "Posicion";
    public static final String TXT_COLOR = "TxtColor";
    public static final String C_BKG_URL = "BkgUrl";
    public static final String C_DESCRIPCION = "Descripcion";
    public static final String C_HEADER_URL = "HeaderUrl";
    public static final String C_LOGO_URL = "LogoUrl";
    public static final String C_PN = "Pn";
    public static final String C_TIPO_P = "Tipop";
    public static final String ID_GRUPO = "IdGrupo";
    public static final String C_CA = "ca";
    public static final String PREVIEW_URL = "PreviewUrl";

    /**
     * Uid, not Id, is the key. As an INTEGER PRIMARY KEY it is SQLite's rowid alias, so two rows
     * may share an Id value while each Uid stays unique. Every other column accepts NULL.
     */
    public static void onCreate(final SQLiteDatabase db) {
        final String queryBuilder = "CREATE TABLE " + TABLE_NAME + " (" +
                UID + " INTEGER PRIMARY KEY NOT NULL, " +
                ID + " INTEGER, " +
                C_TIPO_PORTADA + " INTEGER, " +
                ID_CATEG + " TEXT, " +
                IS3IDMOD + " TEXT, " +
                IS3IDFP + " TEXT, " +
                IS3FECHAPUB + " TEXT, " +
                URL_CANONICA + " TEXT, " +
                NOMBRE + " TEXT, " +
                FEED_URL + " TEXT, " +
                COL_TIMESTAMP + " INTEGER, " +
                GRCIDSUBC + " INTEGER, " +
                ID_OPINION + " INTEGER, " +
                VISIBLE + " INTEGER, " +
                BUSCADOR + " INTEGER, " +
                NOMBRE_EI + " TEXT, " +
                LIBRE + " INTEGER, " +
                POSICION + " INTEGER, " +
                CHECKSUM + " TEXT, " +
                MEDIA + " INTEGER, " +
                TXT_COLOR + " TEXT, " +
                C_BKG_URL + " TEXT, " +
                C_DESCRIPCION + " TEXT, " +
                C_HEADER_URL + " TEXT, " +
                C_LOGO_URL + " TEXT, " +
                C_PN + " TEXT, " +
                C_TIPO_P + " INTEGER, " +
                ID_GRUPO + " INTEGER, " +
                C_CA + " INTEGER, "+
                PREVIEW_URL + " TEXT" +
                ");";

        // Throws if a table named Seccion already exists, so this runs only on a fresh database or
        // after the drop in onUpgrade.
        db.execSQL(queryBuilder);
    }

    /**
     * Section rows do not survive an upgrade: the drop removes them whatever the two versions are,
     * and onCreate leaves the table empty.
     */
    public static void onUpgrade(final SQLiteDatabase db, final int db_version, final int code_version) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
