/*
 * Reads and writes printed-edition page rows in the Pagina_Edicion_Impresa table, each tagged by
 * section id and an IsToday flag that keeps today's edition apart from the older one. Reads turn
 * cursor rows into ImpresaPagina objects and attach each page's articles through the article DAO
 * built on the same database. Writes store every page of every section in one transaction, and
 * deletes clear a whole edition by flag.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.noticiasplay.objects.ImpresaPagina;
import com.tallevel.noticiasplay.objects.ImpresaSeccion;

import java.util.ArrayList;
import java.util.List;

public class PaginaEdicionImpresaDAO {

	private static final String TAG = "PaginaEdicionImpresaDAO"; //$NON-NLS-1$
	private static final String ASC = " ASC"; //$NON-NLS-1$
	private SQLiteDatabase db;
	/**
	 * Built on the same database handle; supplies the articles attached to each loaded page.
	 */
	private ArticulosEdicionImpresaDAO articuloDAO;
	
	public PaginaEdicionImpresaDAO(SQLiteDatabase db) {
		super();
		this.db = db;
		articuloDAO = new ArticulosEdicionImpresaDAO(this.db);
	}

	private ImpresaPagina buildPagina(Cursor c){
		ImpresaPagina pagina = new ImpresaPagina();
		pagina.setIdSeccion(c.getString(c.getColumnIndex("IdSeccion"))); //$NON-NLS-1$
		pagina.setNumPag(c.getInt(c.getColumnIndex("NumPag"))); //$NON-NLS-1$
		pagina.setInfostatsFechapub(c.getString(c.getColumnIndex("is3FechaPub"))); //$NON-NLS-1$
		pagina.setInfostatsIdfp(c.getString(c.getColumnIndex("is3Idfp"))); //$NON-NLS-1$
		pagina.setThumbUrlGde(c.getString(c.getColumnIndex("UrlThumbnail"))); //$NON-NLS-1$
		// The interactive URL is taken from the same thumbnail column rather than read on its own.
		pagina.setUrlInteractiva(pagina.getThumbUrlGde());
		pagina.setUrlPDF(c.getString(c.getColumnIndex("UrlPDF"))); //$NON-NLS-1$
		pagina.setCantArticulos(c.getInt(c.getColumnIndex("CantArticulos"))); //$NON-NLS-1$
		pagina.setTipoWss(c.getString(c.getColumnIndex("tipowss"))); //$NON-NLS-1$
		pagina.setUrlCanonica(c.getString(c.getColumnIndex("urlc"))); //$NON-NLS-1$
		pagina.setLibre(c.getInt(c.getColumnIndex("Libre")) == 1); //$NON-NLS-1$
		return pagina;
	}
	
	private ContentValues getPaginaContent(ImpresaPagina pagina, int numPag, boolean esEdicionHoy){
		final ContentValues values = new ContentValues();
		
		values.put("IdSeccion", pagina.getIdSeccion()); //$NON-NLS-1$
		// Posicion is the caller's 1-based order within the section, kept apart from the page's
		// own NumPag.
		values.put("Posicion", numPag); //$NON-NLS-1$
		values.put("NumPag", pagina.getNumPag()); //$NON-NLS-1$
		values.put("is3FechaPub", pagina.getInfostatsFechapub()); //$NON-NLS-1$
		values.put("is3Idfp", pagina.getInfostatsIdfp()); //$NON-NLS-1$
		values.put("UrlThumbnail", pagina.getUrl()); //$NON-NLS-1$
		values.put("UrlPDF", pagina.getUrlPDF()); //$NON-NLS-1$
		values.put("CantArticulos", pagina.getCantArticulos()); //$NON-NLS-1$
		values.put("tipowss", pagina.getTipoWss()); //$NON-NLS-1$
		values.put("urlc", pagina.getUrlCanonica()); //$NON-NLS-1$
		values.put("Libre", pagina.isLibre() ? 1 : 0); //$NON-NLS-1$
		values.put("IsToday", esEdicionHoy ? 1 : 0); //$NON-NLS-1$
		
		return values;
	}
	
	public List<ImpresaPagina> obtenerPaginasPorSeccion(String idSeccion, boolean today) {
		final List<ImpresaPagina> list = new ArrayList<ImpresaPagina>();
		
		// Grouping by Posicion keeps one row per position, and the ascending sort returns pages in
		// that order.
		final Cursor c = db.query("Pagina_Edicion_Impresa", null, //$NON-NLS-1$
							"IdSeccion = ? AND IsToday = ?", //$NON-NLS-1$
							new String[] {idSeccion, today ? "1" : "0"}, //$NON-NLS-1$ //$NON-NLS-2$
							"Posicion", //$NON-NLS-1$
							null, 
							"Posicion" + ASC); //$NON-NLS-1$
		
		while (c.moveToNext()) {
			ImpresaPagina pagina = buildPagina(c);
			// Articles are matched by section, page number and the same edition flag.
			pagina.setArticulos(articuloDAO.getArticulosPorPagina(idSeccion, pagina.getNumPag(), today));
			list.add(pagina);
		}
		
		c.close();
		return list;
	}

	public boolean deletePaginas(boolean today) {
		// True only if at least one row carried the flag.
		return db.delete("Pagina_Edicion_Impresa", "IsToday = ?", new String[] {today ? "1" : "0"}) != 0; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public boolean saveAllPages(List<ImpresaSeccion> secciones, boolean today) {
		boolean ok = false;
		int posicion;
		
		// All inserts share one transaction: if an SQLException escapes, it ends unmarked, every
		// insert is rolled back and false is returned.
		db.beginTransaction();
		try {
			for (ImpresaSeccion s : secciones) {
				final List<ImpresaPagina> paginas = s.getPaginas();
				
				for (int idx = 0; idx < paginas.size(); ) {
					// Pre-increment makes positions 1-based and restarts them for each section:
					// three pages at items 0, 1, 2 get Posicion 1, 2, 3.
					posicion = ++idx;
					db.insert("Pagina_Edicion_Impresa", null, getPaginaContent(paginas.get(idx - 1), posicion, today)); //$NON-NLS-1$
				}
			}
			db.setTransactionSuccessful();
			ok = true;
		} catch(SQLException ex) {
			Log.e(TAG, "Ex saving all pages"); //$NON-NLS-1$
		} finally {
			db.endTransaction();
		}
		
		return ok;
	}
}
