/*
 * Keeps the printed-edition section menu in SQLite. saveMenu replaces the whole
 * Menu_Edicion_Impresa table with the sections in list order. getMenu reads that table back,
 * joined with Seccion_Edicion_Impresa for thumbnails, into three fixed categories keyed by
 * IdPublicacion 0, 1 and 2. getIdOfSeccion looks up a section id by name in
 * Seccion_Edicion_Impresa.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.objects.CategoriaSeccion;
import com.tallevel.noticiasplay.objects.ImpresaSeccion;
import com.tallevel.noticiasplay.objects.SeccionLite;
import com.tallevel.noticiasplay.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class MenuSeccionesImpresaDAO {

	private static final String LOG_TAG = "MenuSeccionesImpresaDAO";
	
	private SQLiteDatabase db;

	/**
	 * Constructor de la clase.
	 * 
	 * @param db Una referecia de la base de datos sqlite.
	 */
	public MenuSeccionesImpresaDAO(SQLiteDatabase db) {
		this.db = db;
	}
	
	private SeccionLite buildSeccionLite(Cursor c) {
		SeccionLite seccion = new SeccionLite();
		
		seccion.setId(Utilities.coarseInt(c.getString(c.getColumnIndex("Id")), 0));
		seccion.setName(c.getString(c.getColumnIndex("Nombre")));
		seccion.setThumbnail(c.getString(c.getColumnIndex("ImgPortada")));
		
		return seccion;
	}
	
	private CategoriaSeccion buildCategoria(String nombre, int idPublicacion, List<SeccionLite> lstSeccionLite) {
		CategoriaSeccion categoria = new CategoriaSeccion();
		
		categoria.setId(idPublicacion);
		categoria.setNombre(nombre);
		categoria.setLstSeccionesLite(lstSeccionLite);
		
		return categoria;
	}

	
	/**
	 * Obtiene un lista de categorias que contienen sus secciones respectivamente, pertenecientes a la edición impresa seleccionada
	 * 
	 * @param  fecha Fecha de la edición en formato yyyyMMdd, usada como nombre de la primera categoría cuando no es la de hoy
	 * @param  esHoy Si se obtienen las secciones de la edición de hoy
	 * @return una lista de categorias
	 */
	public List<CategoriaSeccion> getMenu(String fecha, boolean esHoy) {
		
		List<CategoriaSeccion> lstCategorias = new ArrayList<CategoriaSeccion>();
		
		// Converts the yyyyMMdd date into a "d MMM yy" label, which is used as the first
		// category's name only when esHoy is false.
		String nombreLv = Utilities.dateFormatter(
		    		"yyyyMMdd",
		    		"d MMM yy",
		    		fecha
		    	);
		
		try {
			
			Cursor cursor;
			
			//OBTENEMOS SOLO LAS HOY
			List<SeccionLite> lstSeccionesHoy = new ArrayList<SeccionLite>();
			// Each category is added before its list is filled, and the list is filled through the
			// shared reference. So all three categories are returned even when empty, and a
			// SQLException leaves the later ones empty.
			lstCategorias.add(buildCategoria(esHoy ? "HOY" : nombreLv, 0, lstSeccionesHoy));

			// Because the filter on sei.IsToday sits in the WHERE clause, menu rows with no
			// matching section row are dropped. Rows come out in Posicion order, which saveMenu
			// sets from the list index.
			String subQuery = "SELECT DISTINCT mei.*, sei.ImgPortada " +
					"FROM Menu_Edicion_Impresa mei " +
					"LEFT JOIN Seccion_Edicion_Impresa sei " +
					"ON sei.Id = mei.Id " +
					"WHERE mei.IdPublicacion = ? AND " +
					"sei.IsToday  = ? " +
					"ORDER BY mei.Posicion";

			// The first argument binds IdPublicacion and the second binds the IsToday flag as "1"
			// or "0".
			cursor = db.rawQuery(subQuery, new String[]{"0", esHoy ? "1" : "0" });
			while (cursor.moveToNext()) {
				lstSeccionesHoy.add(buildSeccionLite(cursor));
			}
			cursor.close();
			
			//OBTENEMOS SOLO LAS SEMANALES
			List<SeccionLite> lstSeccionesSemanal = new ArrayList<SeccionLite>();
			lstCategorias.add(buildCategoria("SEMANALES", 1, lstSeccionesSemanal));

			cursor = db.rawQuery(subQuery, new String[]{"1", esHoy ? "1" : "0" });
			while (cursor.moveToNext()) {
				lstSeccionesSemanal.add(buildSeccionLite(cursor));
			}
			cursor.close();
			
			//OBTENEMOS SOLO LAS MENSUAL
			List<SeccionLite> lstSeccionesMensual = new ArrayList<SeccionLite>();
			lstCategorias.add(buildCategoria("MENSUALES", 2, lstSeccionesMensual));

			// !esHoy ? "0" : "1" gives the same flag as esHoy ? "1" : "0" in the other two
			// queries.
			cursor = db.rawQuery(subQuery, new String[]{"2", !esHoy ? "0" : "1" });
			while (cursor.moveToNext()) {
				lstSeccionesMensual.add(buildSeccionLite(cursor));
			}
			cursor.close();
			
		} catch (SQLException e) {
			Log.w(LOG_TAG, "SQLE getting menu " + e.getMessage());
		}
		
		return lstCategorias;
	}
	
	public int getIdOfSeccion(String nombreSeccion) {
		int idSeccion = 0;
		
		db.beginTransaction();
		
		String sql = "SELECT Id " +
				"FROM Seccion_Edicion_Impresa " +
				"WHERE Nombre = ?";
		// The name is lowercased before comparing, so only stored lowercase names match. The
		// method returns 0 when no row is found.
		Cursor cursor = db.rawQuery(sql, new String[]{nombreSeccion.toLowerCase()});
		if(cursor.moveToFirst()){
			idSeccion = Utilities.coarseInt(cursor.getString(cursor.getColumnIndex("Id")), 0);
		}
		cursor.close();
		db.endTransaction();
		
		return idSeccion;
	}

	public void saveMenu(List<ImpresaSeccion> secciones) {
		
		// A null or empty list returns without touching the table, so the previous menu stays.
		if(Utils.isNullorEmptyList(secciones))
			return;
		
		try {
			db.beginTransaction();
			// The delete and the inserts share one transaction. If a SQLException escapes,
			// endTransaction runs without setTransactionSuccessful, so everything is rolled back
			// and the old menu is kept.
			db.delete("Menu_Edicion_Impresa", null, null);
			for (int i = 0; i < secciones.size(); i++) {
				db.insert("Menu_Edicion_Impresa", null, getMenuValues(secciones.get(i), i));
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.w(LOG_TAG, "SQLE saving menu options " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	private ContentValues getMenuValues(ImpresaSeccion seccion, int pos) {
    	ContentValues values = new ContentValues();
    	
    	values.put("Id", seccion.getId());
    	values.put("IdPublicacion", seccion.getIdPublicacion());
    	values.put("Nombre", seccion.getNombre());
    	// Posicion is the list index, and getMenu sorts by it.
    	values.put("Posicion", pos);
    	
    	return values;
    }
}
