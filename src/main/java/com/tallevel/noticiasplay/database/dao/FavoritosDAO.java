/*
 * Stores favourite articles in SQLite and rebuilds them as the right article subclass. addArticle
 * writes the main row to Favoritos through getValues, then child rows: gallery photos go to
 * FavoritosFotos, and Articulo media elements go to PrimeTable. getFavoritos reads each Favoritos
 * row through buildArticulo, which picks the subclass from the stored tipo column and reloads
 * photos from FavoritosFotos or IncludeRS items from IncludeRsTable. removeArticle and removeAll
 * delete from Favoritos and FavoritosFotos together. Every method uses the single database handle
 * given to the constructor.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.objects.Articulo;
import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.ArticuloOpinion;
import com.tallevel.noticiasplay.objects.ArticuloRel;
import com.tallevel.noticiasplay.objects.ArticuloVideo;
import com.tallevel.noticiasplay.objects.ArticuloWeb;
import com.tallevel.noticiasplay.objects.Foto;
import com.tallevel.noticiasplay.objects.Galeria;
import com.tallevel.noticiasplay.objects.GrVideo;
import com.tallevel.noticiasplay.objects.IncludeRS;
import com.tallevel.noticiasplay.objects.MediaElement;
import com.tallevel.noticiasplay.objects.VideoLight;
import com.tallevel.noticiasplay.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoritosDAO {

	public static final String TAG = "FavoritosDAO";
	
    /**
     * The caller supplies and owns this handle; the class never opens or closes it.
     */
    private SQLiteDatabase db;
       
    public FavoritosDAO(SQLiteDatabase dbNoticias) {            
        db = dbNoticias;
    }    
	
    /**
     * verifica si un artículo está en la lista de favoritos.
     * 
     * @param 	articulo
     * 			El articulo objeto a buscar en favoritos
     * @return	true si el artículo ya está en favoritos o false de lo contrario
     */
    public boolean isFavorito(ArticuloBase articulo) {
        // The lookup matches on id alone, so an article with the same id under another product
        // also counts as a favourite. Only the id column is fetched because the method only needs
        // to know that a row exists.
        Cursor cursor = db.query("Favoritos", new String[]{"id"}, "id = ? ", new String[]{String.valueOf(articulo.getId())}, null, null, null);        
        // moveToNext is true when at least one matching row exists. The cursor is closed before
        // returning so it is not leaked.
        boolean res = cursor.moveToNext();
        cursor.close();
    	return res;
    }

    
    /**
     * obtiene la lista completa de artículos favoritos.
     * 
     * @return	Lista de artículos marcados como favoritos
     */
    public List<ArticuloBase> getFavoritos() {
    	List<ArticuloBase> lstFav = new ArrayList<ArticuloBase>();
    	// All columns are read because buildArticulo needs the subtype-specific ones. No ORDER BY
    	// is given, so the list follows SQLite's row order.
    	Cursor cursor = db.query("Favoritos", null, null, null, null, null, null);
    	while (cursor.moveToNext()) {
    		ArticuloBase art = buildArticulo(cursor);
    		// buildArticulo returns null for a tipo that createArticle does not recognise. Such
    		// rows are skipped instead of breaking the whole list.
    		if (art != null) {
    			lstFav.add(art);
    		}
    	}
    	cursor.close();
    	return lstFav;
    }

    
    /**
     * almacena un nuevo artículo en favoritos.
     * 
     * @param 	a
     * 			El artículo a almacenar en la base de datos
     * @return	true si el artículo se puede guardar o false de lo contrario
     */
    public boolean addArticle(ArticuloBase a, boolean guardarSubImagenes) {
    	
    		// Nothing is written when the id is already stored or when the article's own saveToFav
    		// check refuses it. This check is what keeps a second row from being attempted.
    		if(isFavorito(a) || !a.saveToFav())
    			return false;
    		
			long res = db.insert("Favoritos", null, getValues(a));
    		// The result reflects only the Favoritos insert. The child inserts below run whatever
    		// resB is, and they do not change the returned value.
    		boolean resB = res != DAO.INVALID_ROW;
    		
    		// Prime media are stored only when the caller asks for them and only for Articulo.
    		if (guardarSubImagenes && a instanceof Articulo) {
    			savePrime(((Articulo) a).getPrime(), a.getId(), a.getIdProducto());
			}
    	        	
    		// Gallery photos are stored whenever the array is non-null, whatever
    		// guardarSubImagenes says.
    		if (a instanceof Galeria && ((Galeria) a).getFotos() != null)
    			savePhotos(((Galeria) a).getFotos(), a.getId(), a.getIdProducto());        	
        
        return resB;
    }
    
    /**
     * Any exception, including a ClassCastException thrown inside getPrimeContent, is logged and
     * turned into false. This lets savePrime carry on with the remaining elements. Success means
     * the insert returned a row id above 0.
     */
    private boolean savePrimeElement(MediaElement me, int idNews, int idProduct) {
    	long res = -1;
    	try {
			res = db.insert("PrimeTable", null, getPrimeContent(me, idNews, idProduct));
		} catch (Exception e) {
			Log.e(TAG, "savePrimeElement(): " + e.getMessage());
		}
    	return res > 0;
    }
    
    private void savePrime(List<MediaElement> lstMediaElement, int idNews, int idProduct) {
    	if (Utils.isNullorEmptyList(lstMediaElement)){
    		return;
    	}
    	     	
    	int inserted = 0;        	
    	    	
    	for (MediaElement me : lstMediaElement) {
			if(savePrimeElement(me, idNews, idProduct))
				inserted++;
		}
    	
    	// A partial save is only logged as a warning; the caller gets no result either way.
    	if (inserted < lstMediaElement.size())
    		Log.w(TAG, "savePrime(): Not all elements were saved");
    }
    
    /**
     * The three common columns are always set. Media types other than 8 and 2 get only those
     * three.
     */
    private ContentValues getPrimeContent(MediaElement me, int idNews, int idProduct) {
    	ContentValues values = new ContentValues();
    	
    	values.put("MediaType", me.getMediaType());
    	values.put("NewsId", idNews);
    	values.put("ProductId", idProduct);
    	
    	// 8: foto, 2: video
    	if(me.getMediaType() == 8){
    		// The cast relies on the type code matching the class. A mismatch throws
    		// ClassCastException, which savePrimeElement catches.
    		Foto ph = (Foto) me;
    		values.put("ImagenUrl", ph.getImageUrl());
    		values.put("Pie", ph.getPie());
    		values.put("SharePath", ph.getTipowss());
    	}else if(me.getMediaType() == 2){
    		VideoLight vl = (VideoLight) me;
    		values.put("Is3idfp", vl.getInfostatsIdfp());
    		values.put("Is3fechapub", vl.getInfostatsFechapub());
    		values.put("Id", vl.getIdVideo());
    		values.put("ImagenUrl", vl.getImageUrl());
    		values.put("Titulo", vl.getTitulo());
    		values.put("Categoria", vl.getCategoria());
    		values.put("Resumen", vl.getResumen());
    		values.put("VideoUrl", vl.getVideoUrl());
    		values.put("ProviderIdVideo", vl.getProviderIdVideo());
    		values.put("DiscoverUrl", vl.getDiscoverUrl());
    		values.put("TipoVideo", vl.getTipoVideo());
    		values.put("SharePath", vl.getSharePath());
    		
    		// GrVideo is optional; without it the idCatPrograma, idPrograma and feedUrl columns
    		// stay unset.
    		GrVideo gv = vl.getGrVideo();
    		if (gv != null) {
    			values.put("idCatPrograma", gv.getIdCategoriaPrograma());
    			values.put("idPrograma", gv.getIdPrograma());
    			values.put("feedUrl", gv.getFeedUrl());	
			}
    		
    	}
    	
    	return values;
    }

    
    /**
     * Elimina un artículo de la base de datos de favoritos.
     * 
     * @param 	idArticulo
     * 			El id de artículo a eliminar
     * @return	El número de registros eliminados
     */
    public int removeArticle(int idArticulo) {     	
    	// The returned count covers Favoritos only. Photo rows are removed by IdArticulo alone,
    	// whatever their product.
    	int res = db.delete("Favoritos", "id = ? ", new String[]{String.valueOf(idArticulo)});
    	db.delete("FavoritosFotos", "IdArticulo = ? ", new String[]{String.valueOf(idArticulo)});
        return res;
    }
    
    
	/**
     * Elimina varios artículos de la base de datos de favoritos.
     * 
     * @param 	lstIds
     * 			La lista de ids a eliminar
     * @return	Si se eliminarion todos los registros
     */
    public boolean removeArticles(List<Integer> lstIds) {
    	// An empty list returns true. Example: ids [5, 7] with only 5 stored gives deleted = 2 - 1
    	// - 0 = 1, so the result is false. A duplicate id also makes it false, because its second
    	// delete returns 0.
    	if (lstIds.size() > 0){
    		int  deleted = lstIds.size();    		
			for (Integer i : lstIds) {
				deleted -= removeArticle(i);
			}
			return deleted == 0;
		}
    	return true;
    }

	
    /**
     * Elimina todos los artículos de los favoritos.
     * 
     * @return El numero total de artículos eliminados de la lista
     */
    public int removeAll() {      	
    	// Every row of both tables is removed, but the returned count covers Favoritos only.
    	int res = db.delete("Favoritos", null, null);
    	db.delete("FavoritosFotos", null, null);
        return res;
    }
    
    
    /**
     * Obtiene la cantidad total de fotos almacenadas en todos los favoritos que contengan una o mas fotos.
     * 
     * @return El numero total de fotos que se tienen todos los artículos que sean de tipo galería y esten marcados como favoritos
     */
    public int getPhotoCount() {
    	int count = 0;
    	// The count covers every photo row of every favourite, not the photos of one article.
    	String query = "SELECT COUNT(*) AS Total FROM FavoritosFotos";
    	Cursor cursor = db.rawQuery(query, null);
    	if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
    	cursor.close();
    	return count;
    }
    
 // --------------------------  METODOS PRIVADOS  -------------------------- //
    
    private ArticuloBase buildArticulo(Cursor c) {    	
    	// createArticle chooses the subclass from the stored tipo value; null means the type is
    	// unknown.
    	ArticuloBase a = ArticuloBase.createArticle(c.getInt(c.getColumnIndexOrThrow("tipo")));
    	if (a == null)
    		return null;
    	a.setId(c.getInt(c.getColumnIndexOrThrow("id")));
    	a.setIdProducto(c.getInt(c.getColumnIndexOrThrow("idProducto")));
    	a.setImagenUrl(c.getString(c.getColumnIndexOrThrow("imagenUrl")));
    	a.setLibre(c.getInt(c.getColumnIndexOrThrow("isLibre")));
    	a.setTitulo(c.getString(c.getColumnIndexOrThrow("titulo")));    	
    	a.setResumen(c.getString(c.getColumnIndexOrThrow("resumen")));
    	a.setCategoria(c.getString(c.getColumnIndexOrThrow("categoria")));
    	a.setFechaPub(c.getString(c.getColumnIndexOrThrow("fecha")));    	
    	a.setInfostatsIdfp(c.getString(c.getColumnIndexOrThrow("is3idfp")));
    	a.setInfostatsFechapub(c.getString(c.getColumnIndexOrThrow("is3fechapub")));
    	a.setTipowss(c.getString(c.getColumnIndexOrThrow("sharePath")));    	
    	a.setTotalFotogalerias(c.getInt(c.getColumnIndexOrThrow("totalFotogalerias")));    	
    	a.setTotalVideos(c.getInt(c.getColumnIndexOrThrow("totalVideos")));
    	// tituloDetalle is not stored, so it is copied from titulo.
    	a.setTituloDetalle(a.getTitulo());
    	
    	// Each branch reads back the columns that getValues writes for the same subclass. Articulo
    	// also reloads its IncludeRS list, and Galeria reloads its photos.
    	if (a instanceof Articulo) {
    		Articulo ai = (Articulo) a;        	
        	ai.setIdPlaza(c.getInt(c.getColumnIndexOrThrow("idPlaza")));
        	ai.setTipoElemento(c.getInt(c.getColumnIndexOrThrow("tipoElemento")));
        	ai.setAutor(c.getString(c.getColumnIndexOrThrow("autor")));
        	ai.setCiudad(c.getString(c.getColumnIndexOrThrow("ciudad")));
        	ai.setTexto(c.getString(c.getColumnIndexOrThrow("texto")));    
        	ai.setFechaHora(c.getString(c.getColumnIndexOrThrow("fechaHora")));
        	ai.setLstIncludeRS(getLstIncludeRs(a.getId(), a.getIdProducto()));
		}else if (a instanceof ArticuloVideo) {
			ArticuloVideo av = (ArticuloVideo) a;
        	av.setVideoUrl(c.getString(c.getColumnIndexOrThrow("videoUrl")));
        	av.setDiscoverUrl(c.getString(c.getColumnIndexOrThrow("discoverUrl")));
        	av.setProviderIdVideo(c.getString(c.getColumnIndexOrThrow("providerIdVideo")));
        	av.setTipoVideo(c.getInt(c.getColumnIndexOrThrow("tipoVideo")));
        	GrVideo grv = new GrVideo();
        	// idPrograma is read as text. Null or empty becomes 0; any other value goes to
        	// Integer.parseInt, which throws NumberFormatException on non-numeric text.
        	grv.setIdPrograma(Utilities.isNullorEmpty(c.getString(c.getColumnIndexOrThrow("idPrograma"))) ? 0 
        			: Integer.parseInt(c.getString(c.getColumnIndexOrThrow("idPrograma"))));
			av.setGrVideo(grv);
		}else if (a instanceof Galeria) {
			Galeria ag = (Galeria) a;			
			ag.setFotos(getPhotos(a.getId(), a.getIdProducto()));
		}else if (a instanceof ArticuloWeb) {
			ArticuloWeb aw = (ArticuloWeb) a;			
			aw.setClickUrl(c.getString(c.getColumnIndexOrThrow("sourceURL")));
		}else if (a instanceof ArticuloOpinion) {
			ArticuloOpinion ao = (ArticuloOpinion) a;
			ao.setIdPlaza(c.getInt(c.getColumnIndexOrThrow("idPlaza")));
			ao.setTipoElemento(c.getInt(c.getColumnIndexOrThrow("tipoElemento")));
			ao.setAutor(c.getString(c.getColumnIndexOrThrow("autor")));
			ao.setCiudad(c.getString(c.getColumnIndexOrThrow("ciudad")));
			ao.setTexto(c.getString(c.getColumnIndexOrThrow("texto")));
		}	      
        
        return a;
    }
    
    private List<IncludeRS> getLstIncludeRs(int idHorizontalEntity, int idProductoHorizontalEntity) {
    	List<IncludeRS> lstIncludeRs = new ArrayList<IncludeRS>();
    	Cursor cursor = null;
        try {
        	// Rows must match both the article id and the product id. There is no ORDER BY, so
        	// each item keeps its ItemIndex for later ordering.
        	cursor = db.query("IncludeRsTable", 
        			new String[]{"ItemIndex", "Html", "Dominio"},
        			"NewsId = ? AND ProductId = ?",
        			new String[]{String.valueOf(idHorizontalEntity), String.valueOf(idProductoHorizontalEntity)}, 
        			null, null, null);
        	
        	while (cursor.moveToNext()) {
        		IncludeRS incl = new IncludeRS();
        		incl.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("ItemIndex")));
        		incl.setHtml(cursor.getString(cursor.getColumnIndexOrThrow("Html")));
        		// getColumnIndex returns -1 when the column is missing, so Dominio is read only if
        		// the table has it.
        		if (cursor.getColumnIndex("Dominio")>-1) {
        			incl.setDominio(cursor.getString(cursor.getColumnIndexOrThrow("Dominio")));	
        		}        		        		
        		lstIncludeRs.add(incl);
			}
		} catch (IllegalStateException e) {
			 Log.e(TAG, "getLstIncludeRs(): " + e.getMessage());
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
        // An empty result becomes null rather than an empty list, so callers must handle null.
        return lstIncludeRs.isEmpty() ? null : lstIncludeRs;
    }
    
    private ContentValues getValues(ArticuloBase a) {
    	ContentValues values = new ContentValues();
    	// These column names must match the ones buildArticulo reads back.
    	values.put("id", a.getId());
    	values.put("tipo", a.getTipo());
    	values.put("isLibre", a.getLibre());
    	values.put("titulo", a.getTitulo());
    	values.put("resumen", a.getResumen());
    	values.put("categoria", a.getCategoria());
    	values.put("idProducto", a.getIdProducto());
    	values.put("fecha", a.getFechaPub());
    	values.put("fechaHora", a.getFechaHora());
    	values.put("imagenUrl", a.getImagenUrl());
        values.put("is3idfp", a.getInfostatsIdfp());
        values.put("is3fechapub", a.getInfostatsFechapub());
        values.put("sharePath", a.getTipowss());
        values.put("totalFotogalerias", a.getTotalFotogalerias());
        values.put("totalVideos", a.getTotalVideos());
        
        if (a instanceof Articulo) {
    		Articulo aa = (Articulo) a;
    		values.put("tipoElemento", aa.getTipoElemento());
        	values.put("idPlaza", aa.getIdPlaza());
        	values.put("autor", aa.getAutor());
        	values.put("ciudad", aa.getCiudad());
        	values.put("texto", aa.getTexto());
        }else if (a instanceof ArticuloVideo) {
			ArticuloVideo av = (ArticuloVideo) a;
			values.put("videoUrl", av.getVideoUrl());
			values.put("discoverUrl", av.getDiscoverUrl());
			values.put("providerIdVideo", av.getProviderIdVideo());
			values.put("tipoVideo", av.getTipoVideo());
			GrVideo grv = av.getGrVideo();
			if (grv != null) {
				values.put("idPrograma", grv.getIdPrograma());
				values.put("idCategoriaPrograma", grv.getIdCategoriaPrograma());
				values.put("feedUrl", grv.getFeedUrl());	
			}
		}else if (a instanceof ArticuloWeb) {
    		ArticuloWeb aw = (ArticuloWeb) a;
    		values.put("sourceURL", aw.getClickUrl());
		}else if (a instanceof ArticuloOpinion) {
    		ArticuloOpinion ao = (ArticuloOpinion) a;
    		values.put("tipoElemento", ao.getTipoElemento());
        	values.put("idPlaza", ao.getIdPlaza());
        	values.put("autor", ao.getAutor());
        	values.put("ciudad", ao.getCiudad());
        	values.put("texto", ao.getTexto());
    	}else if(a instanceof ArticuloRel){
    		ArticuloRel ar = (ArticuloRel) a;
    		if (ar.getArticulo() instanceof Articulo) {
    			Articulo aa = (Articulo) ar.getArticulo();
        		values.put("tipoElemento", aa.getTipoElemento());
            	values.put("idPlaza", aa.getIdPlaza());
            	values.put("ciudad", aa.getCiudad());
            	values.put("texto", aa.getTexto());            	
            	values.put("autor", ar.getArticulo().getAutor());
            	values.put("idProducto", ar.getArticulo().getIdProducto());
            	values.put("fechaHora", ar.getArticulo().getFechaHora());
			}else if (ar.getArticulo() instanceof ArticuloOpinion) {
				ArticuloOpinion aa = (ArticuloOpinion) ar.getArticulo();
        		values.put("tipoElemento", aa.getTipoElemento());
            	values.put("idPlaza", aa.getIdPlaza());
            	values.put("ciudad", aa.getCiudad());
            	values.put("texto", aa.getTexto());            	
            	values.put("tipo", aa.getTipo());
            	values.put("autor", ar.getArticulo().getAutor());
            	values.put("imagenUrl", ar.getArticulo().getImagenUrl());
            	values.put("idProducto", ar.getArticulo().getIdProducto());
            	values.put("fechaHora", ar.getArticulo().getFechaHora());
			}			
    	}
    	return values;
    }
       
    /**
     * The column names must match the projection in getPhotos.
     */
    private Foto buildPhoto(Cursor c) {
    	Foto f =  new Foto();
    	f.setImageUrl(c.getString(c.getColumnIndexOrThrow("UrlImage")));
    	f.setTipowss(c.getString(c.getColumnIndexOrThrow("sharePath")));
    	f.setPie(c.getString(c.getColumnIndexOrThrow("Pie")));    	
    	f.setIt(c.getString(c.getColumnIndexOrThrow("it")));
    	
    	return f;
    }
    
    private ContentValues getPhotoValues(Foto f, int articuloId, int articuloProductoId, int pos) {
    	ContentValues values = new ContentValues();
    	
    	values.put("IdArticulo", articuloId);
    	values.put("IdProducto", articuloProductoId);
    	values.put("UrlImage", f.getImageUrl());
    	values.put("sharePath", f.getTipowss());
    	values.put("Pie", f.getPie());       	
    	values.put("it", f.getIt());
    	// Position is the photo's index in the source array; getPhotos orders by it to restore the
    	// original order.
    	values.put("Position", pos);
    	
    	return values;
    }
    
    /**
     * Returns null, not an empty array, when the article has no photos, so the Galeria gets null
     * fotos.
     */
    private Foto[] getPhotos(int idArticulo, int idArticuloProducto) {
    	Foto[] photos = null;
    	String[] columnas = new String[]{ 
    			"UrlImage", 
    			"Pie", 
    			"sharePath",    			
    			"it"
    	};
    	
    	Cursor cursor = db.query("FavoritosFotos", columnas,
    			"IdArticulo = ? AND IdProducto = ?",
    			new String[]{String.valueOf(idArticulo), String.valueOf(idArticuloProducto)},
    			null, null, "Position");
    	
    	// The array is sized from getCount, so each row fills one slot in Position order.
    	if (cursor != null && cursor.getCount() > 0) {
    		photos = new Foto[cursor.getCount()];
    		int count = 0;
    		while (cursor.moveToNext()) {
				photos[count] = buildPhoto(cursor);
				++count;
			}
		}
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return photos;
    }
    
    /**
     * Returns true only when every insert succeeded, since insert returns -1 on failure. An empty
     * array gives true.
     */
    private boolean savePhotos(Foto[] f, int id, int idp) {
    	
    	int count = 0;
    	
        for(int i = 0; i < f.length; i++) {
        	long res = db.insert("FavoritosFotos", null, getPhotoValues(f[i], id, idp, i));
        	if (res > -1) {
				count++;
			}
        }
        
        return count == f.length;
    }

  
}
