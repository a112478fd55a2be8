/*
 * Stores and loads printed-edition sections in Seccion_Edicion_Impresa, keyed by section id and
 * the IsToday flag that separates today's edition from the older one. A single section is loaded
 * together with its pages through the page DAO, which in turn loads their articles, while list
 * queries return ids or sections without pages. Up to three nexus ids per section are packed into
 * one column joined with '@' and split apart again on read.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.objects.ImpresaSeccion;

import java.util.ArrayList;
import java.util.List;

public class SeccionEdicionImpresaDAO {

	private static final String TAG = "SeccionEdicionImpresaDAO"; //$NON-NLS-1$
	private SQLiteDatabase db;
	private PaginaEdicionImpresaDAO paginasDAO;
	/**
	 * Joins and splits the nexus_ids column; as a regex for split it matches a literal '@'.
	 */
	private static final String SEPARATOR = "@";

	public SeccionEdicionImpresaDAO(SQLiteDatabase db) {
		super();
		this.db = db;
		paginasDAO = new PaginaEdicionImpresaDAO(this.db);
	}

	private ImpresaSeccion buildSeccion(Cursor c){

		ImpresaSeccion seccion = new ImpresaSeccion();
		seccion.setId(c.getString(c.getColumnIndex("Id"))); //$NON-NLS-1$
		seccion.setNombre(c.getString(c.getColumnIndex("Nombre"))); //$NON-NLS-1$
		seccion.setFechaPublicacion(c.getString(c.getColumnIndex("FechaPublicacion"))); //$NON-NLS-1$
		seccion.setLibre(c.getInt(c.getColumnIndex("Libre")) == 1); //$NON-NLS-1$
		seccion.setPosicion(c.getInt(c.getColumnIndex("Posicion"))); //$NON-NLS-1$
		seccion.setIdPublicacion(c.getInt(c.getColumnIndex("IdPublicacion"))); //$NON-NLS-1$
		seccion.setCortar(c.getInt(c.getColumnIndex("Cortar")) == 1); //$NON-NLS-1$
		seccion.setAspect(c.getFloat(c.getColumnIndex("Aspect"))); //$NON-NLS-1$
		seccion.setPaginasUnidas(c.getInt(c.getColumnIndex("PaginasUnidas")) == 1); //$NON-NLS-1$
		seccion.setUrlCanonica(c.getString(c.getColumnIndex("urlc"))); //$NON-NLS-1$
		seccion.setUrlImgPortada(c.getString(c.getColumnIndex("ImgPortada"))); //$NON-NLS-1$
		seccion.setBrowsingBehaviorToShow(c.getInt(c.getColumnIndex("BrowsingBehaviorToShow"))); //$NON-NLS-1$
		
		String nexusIds = c.getString(c.getColumnIndex("nexus_ids")); //$NON-NLS-1$
			
		// A null column or a value without the separator leaves the section's nexus ids unset;
		// "a@b@c" becomes the array a, b, c.
		if (nexusIds != null && nexusIds.contains(SEPARATOR))
			seccion.setNexusIds(nexusIds.split(SEPARATOR));
		
		return seccion;
	}
	
	public boolean deleteSecciones(boolean today) {
		// True only if at least one section row with the flag was removed; page rows are left
		// untouched.
		return db.delete("Seccion_Edicion_Impresa", "IsToday = ?", new String[] {today ? "1" : "0"}) != 0; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public ImpresaSeccion getSeccion(String id, boolean today) {
		// Starts as an empty section so callers get a non-null object even when no row matches or
		// the query fails.
		ImpresaSeccion seccion = new ImpresaSeccion();
		
		try {
			
			Cursor c = db.query("Seccion_Edicion_Impresa", null, //$NON-NLS-1$
						"Id = ? AND IsToday = ?",  //$NON-NLS-1$
						new String[] {id, today ? "1" : "0"},  //$NON-NLS-1$//$NON-NLS-2$
						null, null, null);
			
			// Only the first matching row is used; a missing section gets an empty page list
			// instead of none.
			if (c.moveToNext()) {
				seccion = buildSeccion(c);
				seccion.setPaginas(paginasDAO.obtenerPaginasPorSeccion(id, today));
			} else {
				seccion.setPaginas(new ArrayList<>());
			}
			
			c.close();
		} catch (Exception e) {
			// On an exception the section built so far is returned, possibly without its pages.
			Log.e(TAG, "Ex getting EI section" + e.getMessage()); //$NON-NLS-1$
		}
		return seccion;
	}
	
	public String[] getSeccionesIds(int pubId, boolean today) {
		List<String> ids = new ArrayList<String>();
		
		try {
			// Ids come back ordered by Posicion; on an SQLiteException the ids read before it are
			// still returned.
			Cursor c = db.query("Seccion_Edicion_Impresa", new String[] {"Id"}, //$NON-NLS-1$ //$NON-NLS-2$
								"IdPublicacion = ? AND IsToday = ?", //$NON-NLS-1$
								new String[] {String.valueOf(pubId), today ? "1" : "0"}, null, null,  //$NON-NLS-1$ //$NON-NLS-2$
								"Posicion"); //$NON-NLS-1$
			
			int secIdCol = c.getColumnIndex("Id"); //$NON-NLS-1$
			while(c.moveToNext())
				ids.add(c.getString(secIdCol));
			
			c.close();
			
		} catch (SQLiteException e) {
			Log.w(TAG, "SQLE getting sections ids" + " from " + (today ? "today" : "old edition") + " and pubid " + pubId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		return ids.toArray(new String[ids.size()]);
	}
	
	/**
	 * Devuelve las secciones sin cargar sus páginas
	 */
	public List<ImpresaSeccion> getSeccionesSinPaginas(boolean today) {

		List<ImpresaSeccion> list = new ArrayList<ImpresaSeccion>();
		
		// DISTINCT with GROUP BY on Id and IdPublicacion keeps one row per section and
		// publication; SQLite fills the other columns from one row of each group.
		Cursor c = db.rawQuery("SELECT DISTINCT s.* FROM Seccion_Edicion_Impresa s" + //$NON-NLS-1$
							   " WHERE IsToday = ?" + //$NON-NLS-1$
							   " GROUP BY s.Id, s.IdPublicacion" + //$NON-NLS-1$
							   " ORDER BY s.Posicion", new String[] {today ? "1" : "0"});  //$NON-NLS-1$//$NON-NLS-2$
		
		while(c.moveToNext()) {
			ImpresaSeccion seccion = buildSeccion(c);
			list.add(seccion);
		}

		c.close();
		return list;
	}

	public int getPaginasCount(boolean today) {
		int cantidad = 0;
		
		// Counts page rows, not sections, for the chosen edition; zero when the query returns no
		// row.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM Pagina_Edicion_Impresa WHERE IsToday = ?", new String[] {today ? "1" : "0"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(c.moveToFirst()){
			cantidad = c.getInt(0); 
		}
		c.close();
		
		return cantidad;
	}

	public boolean saveSecciones(List<ImpresaSeccion> secciones, boolean today) {
		boolean ok = false;
		
		// A null or empty list returns false without opening a transaction.
		if (!Utilities.isNullorEmptyList(secciones)) {
			db.beginTransaction();
			String esHoy = today ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
			try {
				for (ImpresaSeccion seccion : secciones) {
	
					db.insert("Seccion_Edicion_Impresa", null, getSeccionContent(seccion, esHoy)); //$NON-NLS-1$
				}
				db.setTransactionSuccessful();
				ok = true;
			} catch (Exception e) {
				// Any failure ends the transaction unmarked, rolling back every section inserted
				// in this call.
				Log.e(TAG, "Saving secciones " + e.getMessage()); //$NON-NLS-1$
			}
			db.endTransaction();
		}
		
		return ok;
	}
	
	private ContentValues getSeccionContent(ImpresaSeccion seccion, String esHoy) {
		final ContentValues values = new ContentValues();
		
		values.put("Id", seccion.getId()); //$NON-NLS-1$
		values.put("Nombre", seccion.getNombre()); //$NON-NLS-1$
		values.put("FechaPublicacion", seccion.getFechaPublicacion()); //$NON-NLS-1$
		values.put("Libre", seccion.isLibre() ? 1 : 0); //$NON-NLS-1$
		values.put("Posicion", seccion.getPosicion()); //$NON-NLS-1$
		values.put("IdPublicacion", seccion.getIdPublicacion()); //$NON-NLS-1$
		values.put("Cortar", seccion.isCortar() ? 1 : 0); //$NON-NLS-1$
		values.put("Aspect", seccion.getAspect()); //$NON-NLS-1$
		values.put("PaginasUnidas", seccion.isPaginasUnidas() ? 1 : 0); //$NON-NLS-1$
		values.put("ImgPortada", seccion.getUrlImgPortada()); //$NON-NLS-1$
		values.put("urlc", seccion.getUrlCanonica()); //$NON-NLS-1$
		values.put("BrowsingBehaviorToShow", seccion.getBrowsingBehaviorToShow()); //$NON-NLS-1$
		
		final String[] nexusIds = seccion.getNexusIds();
		
		// Only the first three ids are kept, and fewer than three stores nothing, leaving the
		// column to its default: ids 1, 2, 3, 4 are written as 1@2@3.
		if (nexusIds != null && nexusIds.length >= 3) {
			final StringBuilder sb = new StringBuilder();
			
			sb.append(nexusIds[0]).append(SEPARATOR).append(nexusIds[1])
			  .append(SEPARATOR).append(nexusIds[2]);
			
			values.put("nexus_ids", sb.toString()); //$NON-NLS-1$
		}
		
		// The flag is written as the string "1" or "0", the same text the queries bind for
		// IsToday.
		values.put("IsToday", esHoy); //$NON-NLS-1$
		return values;
	}
}
