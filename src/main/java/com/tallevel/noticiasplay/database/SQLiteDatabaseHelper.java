/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, which calls onCreate
 * when the file does not exist yet and onUpgrade when the stored version is lower than the one
 * requested here. The requested version comes from the app's version code, so opening the database
 * after installing a build with a higher version code runs onUpgrade once. onCreate builds the
 * tables listed in it, while onUpgrade rebuilds the cached content tables and lets the other table
 * classes migrate themselves.
 */
package com.tallevel.noticiasplay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallevel.grdroid.ads.AdConfigTable;
import com.tallevel.grdroid.ads.DefaultKeywordsTable;
import com.tallevel.grdroid.ads.NexusCatalogTable;
import com.tallevel.grdroid.utilerias.InfoGR;
import com.tallevel.noticiasplay.database.tables.AdConfigNoticiasTable;
import com.tallevel.noticiasplay.database.tables.ArticulosEITabla;
import com.tallevel.noticiasplay.database.tables.CategoriaSeccionTabla;
import com.tallevel.noticiasplay.database.tables.ConfigTable;
import com.tallevel.noticiasplay.database.tables.FavoritosFotosTable;
import com.tallevel.noticiasplay.database.tables.FavoritosTable;
import com.tallevel.noticiasplay.database.tables.FotosTabla;
import com.tallevel.noticiasplay.database.tables.IncludeRsTable;
import com.tallevel.noticiasplay.database.tables.LoMasBuscadoTable;
import com.tallevel.noticiasplay.database.tables.NoticiasSeccionTable;
import com.tallevel.noticiasplay.database.tables.NoticiasTable;
import com.tallevel.noticiasplay.database.tables.PrimeTable;
import com.tallevel.noticiasplay.database.tables.RelacionadosTable;
import com.tallevel.noticiasplay.database.tables.RielTable;
import com.tallevel.noticiasplay.database.tables.SeccionesTabla;
import com.tallevel.noticiasplay.database.tables.SondeoTable;
import com.tallevel.noticiasplay.database.tables.StylesTable;
import com.tallevel.noticiasplay.database.tables.VideoTable;

/**
 * 
 * Clase que administra la base de datos.
 *
 */
public class SQLiteDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "noticiasplay.db";
	
	/**
	 * The version is the app's version code plus one. For example, version code 41 gives database
	 * version 42, and updating to version code 42 calls onUpgrade(db, 42, 43).
	 */
	SQLiteDatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, InfoGR.getVersionCode(context) + 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Runs only for a new database file. A table added here must also be handled in onUpgrade,
		// because existing installs never run onCreate again.
		ConfigTable.onCreate(db);
		FavoritosTable.onCreate(db);
		FavoritosFotosTable.create(db);
		NoticiasTable.create(db);
		NoticiasSeccionTable.create(db);
		VideoTable.create(db);
		FotosTabla.create(db);
		SeccionesTabla.onCreate(db);
		CategoriaSeccionTabla.onCreate(db);
		RielTable.create(db);
		StylesTable.create(db);
		PrimeTable.create(db);
		SondeoTable.create(db);
		LoMasBuscadoTable.create(db);
		IncludeRsTable.create(db);
		AdConfigTable.onCreate(db);
		NexusCatalogTable.onCreate(db, false);
		DefaultKeywordsTable.onCreate(db, false);
		AdConfigNoticiasTable.onCreate(db);
		RelacionadosTable.create(db);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction, so an exception from any step rolls back
	 * the whole upgrade and the database fails to open.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db,
						  final int oldVersion, final int newVersion) {

		// Dropping tables without leaving favorites
		NoticiasTable.delete(db);
		// Each delete must come before its create so that the table is rebuilt empty with the
		// current schema. Rows in these five tables are lost on every version change.
		NoticiasTable.create(db);
		NoticiasSeccionTable.delete(db);
		NoticiasSeccionTable.create(db);
		VideoTable.delete(db);
		VideoTable.create(db);
		RielTable.delete(db);
		RielTable.create(db);
		SondeoTable.delete(db);
		SondeoTable.create(db);
		AdConfigTable.onUpgrade(db, oldVersion, newVersion);
		NexusCatalogTable.onUpgrade(db, oldVersion, newVersion, false);
		DefaultKeywordsTable.onUpgrade(db, oldVersion, newVersion, false);

		// Modifying tables without dropping them and leaving favorites
		FotosTabla.onUpgrade(db, oldVersion, newVersion);
		SeccionesTabla.onUpgrade(db, oldVersion, newVersion);
		CategoriaSeccionTabla.onUpgrade(db, oldVersion, newVersion);
		LoMasBuscadoTable.onUpgrade(db, oldVersion, newVersion);
		ArticulosEITabla.onUpgrade(db, oldVersion, newVersion);
		IncludeRsTable.onUpgrade(db, oldVersion, newVersion);
		AdConfigNoticiasTable.onUpgrade(db, oldVersion, newVersion);
		RelacionadosTable.onUpgrade(db, oldVersion, newVersion);
	}

}
