package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.objects.ImpresaArticulo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes Articulo_Edicion_Impresa on a database it is given and does not close. IsToday
 * holds "1" or "0", so today's edition and earlier ones are stored side by side.
 */
public class ArticulosEdicionImpresaDAO {

    private SQLiteDatabase db;
    private static final String TAG = "ArticulosEIDAO";

    public ArticulosEdicionImpresaDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Obtiene la cadena de valores para el articulo en formato ContentValues.
     * @param articulo El articulo en formato impresa.
     * @param index Posicion del articulo.
     * @param isToday Indica si los articulos recuperados son correspondientes a la impresa del dia de hoy o dias anteriores.
     * @return El objeto ContentValues con la cadena de valores que se insertara en la base de datos.
     */
    private ContentValues getArticleContent(ImpresaArticulo articulo, int index, String isToday){
        ContentValues contentValues = new ContentValues();
        contentValues.put("IdSeccion", articulo.getIdSeccion());
        contentValues.put("IdPagina", Integer.valueOf(articulo.getIdPagina()));
        contentValues.put("IdArticulo", articulo.getIdArticulo());
        contentValues.put("Titulo", articulo.getTitulo());
        contentValues.put("Autor", articulo.getAutor());
        contentValues.put("Balazo", articulo.getBalazo());
        contentValues.put("Fechahora", articulo.getFechaHora());
        contentValues.put("Contenido", articulo.getContenido());
        contentValues.put("Is3Idfp", articulo.getInfostatsIdfp());
        contentValues.put("Is3FechaPub", articulo.getInfostatsFechapub());
        contentValues.put("tipowss", articulo.getTipoWss());
        // Posicion is the 0-based list index, so the third article stores 2. getArticulosPorPagina
        // sorts on it to return the saved order.
        contentValues.put("Posicion", Integer.valueOf(index));
        // Libre is stored as "1" or NULL, never "0". buildArticle hands the raw string back to
        // setLibre.
        contentValues.put("Libre", articulo.isLibre() ? "1" : null);
        contentValues.put("IsToday", isToday);
        return contentValues;
    }

    /**
     * Only rows with the given day flag are removed. saveArticulos only inserts, so a set saved
     * again without calling this first is stored twice.
     */
    public void deleteArticulos(boolean isHoy) {
      db.delete("Articulo_Edicion_Impresa",
              "IsToday" + DAO.PRM_EQL,
              new String[]{isHoy ? "1" : "0"});
    }

    /**
     * Agrega una lista de articulos a la base de datos
     * @param articulos Lista de articulos en formato impresa
     * @param isToday Indica si los articulos insertados son correspondientes a la impresa del dia de hoy o dias anteriores.
     */
    public boolean saveArticulos(List<ImpresaArticulo> articulos, boolean isToday){
        boolean result = false;
        // A null or empty list opens no transaction and returns false.
        if(!Utilities.isNullorEmptyList(articulos)){
            db.beginTransaction();
            String sIsToday = isToday ? "1" : "0";
            try{
                for (int i = 0; i < articulos.size() ; i++) {
                    ContentValues cv = getArticleContent(articulos.get(i), i, sIsToday);
                    db.insert("Articulo_Edicion_Impresa", null, cv);
                }
                db.setTransactionSuccessful();
                result = true;
            }catch(Exception ex){
                Log.w(TAG, "Ex adding articles " + ex.getMessage());
            }
            db.endTransaction();
        }
        return result;
    }

    /**
     * Obtiene los articulos correspondientes a una pagina
     * @param idSeccion Id de la seccion del articulo acorde al WebService
     * @param paginaNum Numero de pagina
     * @return Lista de articulos
     */
    List<ImpresaArticulo> getArticulosPorPagina(String idSeccion, int paginaNum, boolean isHoy) {

        List<ImpresaArticulo> articulos = new ArrayList<>();
        ImpresaArticulo articulo;

        String[] SeccionAndHoy = new String[]{idSeccion, String.valueOf(paginaNum),isHoy ? "1" : "0"};

        // Builds "IdSeccion = ? AND IdPagina = ? AND IsToday = ?", so the three args above must
        // stay in that order. No match gives an empty list.
        Cursor c = db.query("Articulo_Edicion_Impresa", null, "IdSeccion" +
                        DAO.PRM_EQLAND + "IdPagina" + DAO.PRM_EQLAND +
                        "IsToday" + DAO.PRM_EQL, SeccionAndHoy, null, null,
                        "Posicion");
        while (c.moveToNext()) {
            articulo = buildArticle(c);
            articulos.add(articulo);
        }

        c.close();
        return articulos;
    }

    /**
     * Posicion and IsToday are stored but not read back onto the object.
     */
    private ImpresaArticulo buildArticle(Cursor c) {
        ImpresaArticulo art = new ImpresaArticulo();
        art.setIdSeccion(c.getString(c.getColumnIndex("IdSeccion")));
        art.setIdPagina(c.getInt(c.getColumnIndex("IdPagina")));
        art.setIdArticulo(c.getString(c.getColumnIndex("IdArticulo")));
        art.setTitulo(c.getString(c.getColumnIndex("Titulo")));
        art.setAutor(c.getString(c.getColumnIndex("Autor")));
        art.setBalazo(c.getString(c.getColumnIndex("Balazo")));
        art.setFechaHora(c.getString(c.getColumnIndex("Fechahora")));
        art.setContenido(c.getString(c.getColumnIndex("Contenido")));
        art.setInfostatsIdfp(c.getString(c.getColumnIndex("Is3Idfp")));
        art.setInfostatsFechapub(c.getString(c.getColumnIndex("Is3FechaPub")));
        art.setLibre(c.getString(c.getColumnIndex("Libre")));
        art.setTipoWss(c.getString(c.getColumnIndex("tipowss")));
        return art;
    }
}
