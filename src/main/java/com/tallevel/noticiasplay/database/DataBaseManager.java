/*
 * Acts as the app's single entry point for local storage. It opens two SQLite databases, a general
 * one and a separate print-edition one, and routes each call to the DAO bound to the right
 * database. Most methods delegate in one line, sometimes turning an int app id into the String the
 * ad DAO expects. The few with their own logic handle favourites (a toast and a statistics event),
 * section syncing (deleting stored sections absent from a fresh list), category ordering and a
 * transactional wipe of print-edition data. Every DAO is built in the constructor, so no method
 * works on an instance that failed to construct.
 */
package com.tallevel.noticiasplay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.ads.AdConfig;
import com.tallevel.grdroid.ads.AdConfigDAO;
import com.tallevel.grdroid.ads.Keyword;
import com.tallevel.grdroid.ads.Placement;
import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.storage.AppStorage;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.R;
import com.tallevel.noticiasplay.database.dao.ArticulosEdicionImpresaDAO;
import com.tallevel.noticiasplay.database.dao.ConfigsDAO;
import com.tallevel.noticiasplay.database.dao.FavoritosDAO;
import com.tallevel.noticiasplay.database.dao.MenuSeccionesImpresaDAO;
import com.tallevel.noticiasplay.database.dao.NoticiasDAO;
import com.tallevel.noticiasplay.database.dao.PaginaEdicionImpresaDAO;
import com.tallevel.noticiasplay.database.dao.SeccionEdicionImpresaDAO;
import com.tallevel.noticiasplay.database.dao.SondeosDAO;
import com.tallevel.noticiasplay.database.dao.StylesDAO;
import com.tallevel.noticiasplay.objects.ArticuloAudio;
import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.CategoriaSeccion;
import com.tallevel.noticiasplay.objects.FototiendaSuburbana;
import com.tallevel.noticiasplay.objects.Header;
import com.tallevel.noticiasplay.objects.ImpresaArticulo;
import com.tallevel.noticiasplay.objects.ImpresaPagina;
import com.tallevel.noticiasplay.objects.ImpresaSeccion;
import com.tallevel.noticiasplay.objects.Infostats3;
import com.tallevel.noticiasplay.objects.ItemMenuDerecho;
import com.tallevel.noticiasplay.objects.MediaElement;
import com.tallevel.noticiasplay.objects.MensajeInicio;
import com.tallevel.noticiasplay.objects.PlecaCineguia;
import com.tallevel.noticiasplay.objects.RedSocial;
import com.tallevel.noticiasplay.objects.Seccion;
import com.tallevel.noticiasplay.objects.SeccionLite;
import com.tallevel.noticiasplay.objects.Style;
import com.tallevel.noticiasplay.objects.Tutorial;
import com.tallevel.noticiasplay.utilities.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataBaseManager {

    private static final String TAG = "DataBaseManager";
    /**
     * The print-edition handle is kept as a field, unlike the general database handle, because
     * deleteEdicionImpresa needs it to run a transaction across three of its DAOs.
     */
    private SQLiteDatabase eiDB;

    private ConfigsDAO confDAO;
    private StylesDAO stylesDAO;
    private AdConfigDAO adconfigsDAO;
    private NoticiasDAO noticiasDAO;
    private SondeosDAO sondeosDAO;
    private FavoritosDAO favDAO;
    private SeccionEdicionImpresaDAO seccionEIDAO;
    private PaginaEdicionImpresaDAO paginaEIDAO;
    private ArticulosEdicionImpresaDAO articuloEIDAO;
    private MenuSeccionesImpresaDAO menuImpresaDAO;

    public DataBaseManager(Context context) {
        // getWritableDatabase runs the helper's create or upgrade step when needed, so
        // constructing this class can do schema work. The general handle lives on only inside the
        // DAOs built below: the configs, styles, ads, news, favourites and polls DAOs share it,
        // while the four print-edition DAOs share eiDB.
        SQLiteDatabase db = new SQLiteDatabaseHelper(context).getWritableDatabase();
        eiDB = new EISQLiteHelper(context).getWritableDatabase();
        this.adconfigsDAO = new AdConfigDAO(db, false);
        this.confDAO = new ConfigsDAO(db);
        this.stylesDAO = new StylesDAO(db);
        this.noticiasDAO = new NoticiasDAO(db);
        this.seccionEIDAO = new SeccionEdicionImpresaDAO(eiDB);
        this.paginaEIDAO = new PaginaEdicionImpresaDAO(eiDB);
        this.articuloEIDAO = new ArticulosEdicionImpresaDAO(eiDB);
        this.menuImpresaDAO = new MenuSeccionesImpresaDAO(eiDB);
        this.favDAO = new FavoritosDAO(db);
        this.sondeosDAO = new SondeosDAO(db);

    }

    public String getConfig(String name) {
        return confDAO.getConfig(name);
    }

    /**
     * Falls back only when the stored text is empty: a stored "" yields defaultValue, while a
     * stored "0" is returned unchanged.
     */
    public String getConfig(String name, String defaultValue) {
        String value = confDAO.getConfig(name);
        return !value.isEmpty() ? value : defaultValue;
    }

    public List<ItemMenuDerecho> getMenuDerecho() {
        return confDAO.getMenuDerecho();
    }

    public String getCXSitesId(String site){
        return confDAO.getCXSitesId(site);
    }

    public List<PlecaCineguia> getPlecasAplicacion() {
        return confDAO.getPlecasAplicacion();
    }

    public List<Tutorial> getTutorial() {
        return confDAO.getTutorial();
    }

    public List<RedSocial> getRedesSociales() {
        return confDAO.getRedesSociales();
    }

    public boolean saveConfig(String name, Object value, boolean overwrite) {
        // Every value is stored as text through String.valueOf, so 5 becomes "5", true becomes
        // "true" and a null value becomes "null". The overwrite flag is passed through unchanged.
        String sValue = String.valueOf(value);
        return confDAO.saveConfig(name, sValue, overwrite);
    }

    public boolean saveConfigs(List<ContentValues> lConfigs) {
        return confDAO.saveConfigs(lConfigs);
    }

    public List<FototiendaSuburbana> getFototiendaSubs() {
        return confDAO.getOpcionesFototienda();
    }

    public boolean hasAdConfigs() {
        return adconfigsDAO.hasAdConfigs();
    }

    public boolean saveAdConfigs(List<? extends AdConfig> lAdConfigs) {
        return adconfigsDAO.saveAdConfigs(lAdConfigs);
    }

    /**
     * Per-section ad configurations are stored by the news DAO rather than adconfigsDAO, so they
     * are read back with getAdConfigsSeccion and not with any getAdConfig overload.
     */
    public void saveAdConfig(List<AdConfig> adConfigs, String idSeccion) {
        noticiasDAO.saveAdConfig(adConfigs, idSeccion);
    }

    public List<AdConfig> getAdConfigsSeccion(String idSeccion) {
        return noticiasDAO.getAdConfigs(idSeccion);
    }

    public AdConfig getAdConfig(String adName) {
        return adconfigsDAO.getConfig(adName);
    }

    public AdConfig getAdConfig(String adName, int idApp) {
        // The ad DAO takes the app id as text, so an idApp of 12 is passed as "12"; the other
        // overloads below convert it the same way.
        return adconfigsDAO.getConfig(adName, String.valueOf(idApp));
    }

    public AdConfig getAdConfig(String[] keywords, String adNodeType, int adType, int idApp) {
        return adconfigsDAO.getConfig(
                keywords, adNodeType, adType, String.valueOf(idApp)
        );
    }

    public AdConfig getAdConfig(String[] keywords, String adNodeType, int adType,
                                int skin, int idApp) {
        return adconfigsDAO.getConfig(
                keywords, adNodeType, adType, skin, String.valueOf(idApp)
        );
    }

    public AdConfig getAdConfig(String[] keywords, String adNodeType, int adType,
                                int idApp, String format) {
        return adconfigsDAO.getConfig(
                keywords, adNodeType, adType, String.valueOf(idApp), format
        );
    }

    public AdConfig getAdConfig(AdConfig adConfig, int idApp) {
        return adconfigsDAO.getConfig(adConfig, String.valueOf(idApp));
    }

    public boolean saveAdConfigTimestamp(String adName, long timestamp) {
        return adconfigsDAO.saveTimestamp(adName, timestamp);
    }


    public List<ArticuloBase> getFavoritos() {
        return favDAO.getFavoritos();
    }

    public boolean addToFavoritos(Context mContext, ArticuloBase a) {
        return addToFavoritos(mContext, a, false);
    }

    /**
     * There are three outcomes. An article that is already a favourite gets the "already saved"
     * toast and returns false. A successful insert gets the "saved" toast and returns true at
     * once. A failed insert shows no toast and returns false. The Infostats call with code "23",
     * the article's id and its publication date is reached only on the two paths that return
     * false.
     */
    public boolean addToFavoritos(Context mContext, ArticuloBase a, boolean savePrime) {
        if (favDAO.isFavorito(a)) {
            Utilities.showCustomToast(
                    mContext.getString(R.string.msg_ya_guardado),
                    Utils.LENGTH_SHORT, Utils.TOAST_CENTER, mContext
            );
        } else {
            if (favDAO.addArticle(a, savePrime)) {
                Utilities.showCustomToast(
                        mContext.getString(R.string.msg_articulo_guardado),
                        Utils.LENGTH_SHORT, Utils.TOAST_CENTER, mContext
                );
                return true;
            }
        }
        Utils.sendInfostats(mContext, "23", a.getInfostatsIdfp(), a.getInfostatsFechapub());
        return false;
    }

    public void eliminaFavoritosImagenes(Context mContext, List<String> lstUrlImg) {
        // Touches only files: it deletes the listed image names from the favfiles folder under the
        // app's external storage path and leaves favourite records as they are.
        String path = AppStorage.getExternalStoragePath(mContext) + "favfiles/";
        Utils.deleteFiles(path, lstUrlImg);
    }

    public int eliminaFavoritos(int newsId) {
        return favDAO.removeArticle(newsId);
    }

    public int eliminaFavoritos() {
        return favDAO.removeAll();
    }

    public boolean saveNexusCatalog(List<? extends Keyword> keywords,
                                    List<? extends Placement> placements, String idApp) {
        return adconfigsDAO.saveNexusCatalog(keywords, placements, idApp);
    }

    public boolean hasPlacements() {
        return adconfigsDAO.hasPlacements();
    }

    public List<MensajeInicio> getMensajes() {
        return confDAO.getMensajes();
    }

    public boolean saveStyles(List<Style> lStyles) {
        return stylesDAO.saveStyles(lStyles);
    }

    public Map<String, Style> getStyles(int columnCount) {
        return stylesDAO.getStyleList(columnCount);
    }

    public boolean hasStyles() {
        return stylesDAO.hasStyles();
    }

    public List<ArticuloBase> getArticulos(int idSeccion) {
        return noticiasDAO.getArticulos(idSeccion);
    }

    public ArticuloBase getArticulo(int id) {
        // The DAO answers a single id with a list, and only its first entry is used; a null or
        // empty list gives null.
        List<ArticuloBase> lA = noticiasDAO.getArticulo(id);
        return !Utils.isNullorEmptyList(lA) ? lA.get(0) : null;
    }

    public List<ArticuloBase> getArticulos(int idSeccion, int limit) {
        return noticiasDAO.getArticulos(idSeccion, limit);
    }

    public List<MediaElement> getPrime(int newsId, int productId) {
        return noticiasDAO.getPrime(newsId, productId);
    }

    public void upgradePrime() {
        noticiasDAO.upgradePrime();
    }

    public List<ArticuloBase> getArtsSeccionWidget(int idSeccion) {
        return noticiasDAO.getArtsSeccionWidget(idSeccion);
    }

    public ArticuloBase getArtSeccionByIdWidget(int idSeccion, int idNews) {
        return noticiasDAO.getArtSeccionByIdWidget(idSeccion, idNews);
    }

    public boolean saveArticles(List<ArticuloBase> lArticulos, int idSeccion) {
        return noticiasDAO.saveArticles(lArticulos, idSeccion);
    }

    public boolean saveArticlesNT(List<ArticuloBase> lArticulos, int idSeccion) {
        return noticiasDAO.saveArticlesNT(lArticulos, idSeccion);
    }

    public boolean saveArticle(ArticuloBase article, int idSeccion) {
        return noticiasDAO.saveArticle(article, idSeccion);
    }

    public List<ArticuloBase> getPortadaInteractiva() {
        return noticiasDAO.getPortadaInteractiva();
    }

    public List<ArticuloAudio> getAudios(int idSeccion) {
        return noticiasDAO.getAudios(idSeccion);
    }

    public boolean updateSeccionTimestamp(int sectionId, long timestamp) {
        return noticiasDAO.updateSeccionTimestamp(sectionId, timestamp);
    }

    public int getIdOfSeccion(String nomSeccion) {
        // Resolves the name through the print-edition menu DAO, so the lookup reads eiDB and not
        // the general database.
        return menuImpresaDAO.getIdOfSeccion(nomSeccion);
    }

    public boolean saveSeccion(Seccion s) {
        return noticiasDAO.saveSeccion(s);
    }

    /**
     * Saves the given sections and deletes the stored ones that are no longer in the list.
     */
    public boolean saveSecciones(List<Seccion> lSecciones) {
        // A null or empty list returns false without reading or writing anything, so this method
        // can never clear every stored section.
        if (!Utilities.isNullorEmptyList(lSecciones)) {
            // The snapshot of stored sections is taken before the save, so it reflects the
            // previous state.
            List<Seccion> lSeccionesDB = noticiasDAO.getSecciones();
            if (noticiasDAO.saveSecciones(lSecciones)) {
                // Removing each incoming id from the snapshot leaves only obsolete sections. For
                // example, stored ids 1, 2, 3 and incoming ids 2, 3, 4 leave 1, which is deleted,
                // while 4 is only saved.
                for (Seccion s : lSecciones) {
                    Seccion sDB = findSeccionById(lSeccionesDB, s.getId());
                    if (sDB != null) {
                        lSeccionesDB.remove(sDB);
                    }
                }
                // If the save fails, nothing is deleted and false is returned. The result of
                // deleteSections is not checked, so a true result reflects only the save.
                if (!Utilities.isNullorEmptyList(lSeccionesDB)) {
                    noticiasDAO.deleteSections(lSeccionesDB);
                }
                return true;
            }
        }
        return false;
    }

    public List<Seccion> getSecciones() {
        return noticiasDAO.getSecciones();
    }

    public HashMap<Integer, String> getChecksumSecciones() {
        return noticiasDAO.getChecksumSecciones();
    }

    public List<Seccion> getSeccionesBusqueda() {
        return noticiasDAO.getSeccionesBusqueda();
    }

    public List<SeccionLite> getSeccionesAlertas() {
        return noticiasDAO.getSeccionesAlertas();
    }

    public List<Seccion> getProgramasRiel() {
        return noticiasDAO.getProgramasRiel();
    }

    public SeccionLite getSeccionLite(int idSeccion) {
        return noticiasDAO.getSeccionLite(idSeccion);
    }

    public int getFirstIdSeccion(int idModulo) {
        return noticiasDAO.getFirstIdSeccion(idModulo);
    }

    public List<SeccionLite> getSeccionesLite(int categoria, boolean removePortada, boolean hasEdImp) {
        return noticiasDAO.getSeccionesLite(categoria, removePortada, hasEdImp);
    }

    public Seccion getSeccion(int id) {
        return noticiasDAO.getSeccion(id);
    }

    public Seccion getSeccionInfostats(int id) {
        return noticiasDAO.getSeccionInfostats(id);
    }

    public Seccion getSeccion(String name) {
        return noticiasDAO.getSeccion(name);
    }

    public boolean addIS3ValuesSeccion(int idSeccion, Infostats3 is3, Header h) {
        // Takes the module id, page id and publication date from is3 and the canonical URL from h,
        // so both arguments must be non-null.
        return noticiasDAO.addIS3ValuesSeccion(
                idSeccion, is3.getIdMod(), is3.getIdFp(), is3.getFechaPub(), h.getUrlCanonica()
        );
    }

    public void addHeaderValuesSeccion(int idSeccion, Header h) {
        noticiasDAO.addHeaderValuesSeccion(idSeccion, h);
    }

    public boolean saveCategoriasSeccion(List<CategoriaSeccion> lstCs) {
        // A null list saves nothing and reports true. An empty list reaches the DAO unchanged.
        boolean bRet = true;
        if (lstCs != null) {
            int i = 0;
            // Each category's order is overwritten with its list position (0, 1, 2…) before
            // saving, so callers set the stored order only through the order of the list.
            for (CategoriaSeccion c : lstCs) {
                c.setOrden(i++);
            }

            bRet = noticiasDAO.saveCategoriasSeccion(lstCs);
        }
        return bRet;
    }

    public List<CategoriaSeccion> getListCategoriaSeccion(int typeSection) {
        return noticiasDAO.getListCategoriaSeccion(typeSection);
    }

    public List<CategoriaSeccion> getListCategoriaSeccion(int typeCat, int sectionId) {
        return noticiasDAO.getListCategoriaSeccion(typeCat, sectionId);
    }

    public List<CategoriaSeccion> getListCategoriaSeccionLite(int typeCat, int sectionId) {
        return noticiasDAO.getListCategoriaSeccionLite(typeCat, sectionId);
    }

    public String getCheckSum(int idSeccion) {
        return noticiasDAO.getCheckSum(idSeccion);
    }

    public String getUrlCanonica(int idSeccion) {
        return noticiasDAO.getUrlCanonica(idSeccion);
    }

    public void updateChecksum(int sectionId, String checksum) {
        noticiasDAO.updateChecksum(sectionId, checksum);
    }

    public int getArticleCount(int idSeccion) {
        return noticiasDAO.getArticleCount(idSeccion);
    }

    public String getSectionByNewsId(int idNews) {
        return noticiasDAO.getSectionByNewsId(idNews);
    }

    private Seccion findSeccionById(List<Seccion> lstSecciones, int id) {
        // Runs a linear search that returns the first section with the given id, or null when none
        // matches. Called once per incoming section in saveSecciones, it makes that loop quadratic
        // in list size.
        Seccion encontrada = null;
        for (Seccion s : lstSecciones) {
            if (s.getId() == id) {
                encontrada = s;
                break;
            }
        }
        return encontrada;
    }

    public int updateSondeos(Context context, List<String> lSondeos) {
        return sondeosDAO.updateSondeos(context, lSondeos);
    }

    public void saveSondeo(Context context, String idSondeo, int idOpcion) {
        sondeosDAO.saveSondeo(context, idSondeo, idOpcion);
    }

    public Map<String, Integer> getSondeos(Context context) {
        return sondeosDAO.getSondeos(context);
    }

    public void saveLoMasBuscado(List<List<String>> lMoreSearchedAllModules) {
        noticiasDAO.saveLoMasBuscado(lMoreSearchedAllModules);
    }

    public List<List<String>> getLoMasBuscado() {
        return noticiasDAO.getLoMasBuscado();
    }


    /**
     * Clears print-edition sections, pages and articles for the day chosen by today inside one
     * eiDB transaction, so all three deletions commit together or none do. The menu table is not
     * touched.
     */
    public boolean deleteEdicionImpresa(boolean today) {

        eiDB.beginTransaction();
        try {
            seccionEIDAO.deleteSecciones(today);
            paginaEIDAO.deletePaginas(today);
            articuloEIDAO.deleteArticulos(today);

            // This is marked only after all three deletes finish. An exception skips it, so
            // endTransaction rolls every deletion back.
            eiDB.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("DBM","Ex deleting impresa " + e.getMessage());
            // Returning false here still runs the finally block, so the transaction is ended on
            // every path.
            return false;
        } finally {
            eiDB.endTransaction();
        }
        return true;
    }

    public int getPaginasCount(boolean today) {
        // Although the result counts pages, the call goes to the section DAO, not the page DAO.
        return seccionEIDAO.getPaginasCount(today);
    }

    public List<CategoriaSeccion> getListCategoriaSeccionEI(String fechaPublicacion, boolean today) {
        return menuImpresaDAO.getMenu(fechaPublicacion, today);
    }

    public void saveMenuImpresa(List<ImpresaSeccion> lSecciones) {
        menuImpresaDAO.saveMenu(lSecciones);
    }

    public ImpresaSeccion getSeccionEI(String idSeccion, boolean today) {
        return seccionEIDAO.getSeccion(idSeccion, today);
    }

    public String[] getSeccionesIds(int idPublicacion, boolean today) {
        return seccionEIDAO.getSeccionesIds(idPublicacion, today);
    }

    public List<ImpresaSeccion> getSeccionesSinPaginas(boolean today) {
        return seccionEIDAO.getSeccionesSinPaginas(today);
    }

    public List<ImpresaPagina> getPaginasEIPorSeccion(String idSeccion, boolean today) {
        return paginaEIDAO.obtenerPaginasPorSeccion(idSeccion, today);
    }

    public boolean saveArticulosEI(List<ImpresaArticulo> lArticulos, boolean today) {
        // As in every print-edition method here, today is forwarded unchanged, and the DAO decides
        // which rows it selects.
        return articuloEIDAO.saveArticulos(lArticulos, today);
    }

    public boolean saveSeccionesEI(List<ImpresaSeccion> lSecciones, boolean today) {
        return seccionEIDAO.saveSecciones(lSecciones, today);
    }

    public boolean saveAllPages(List<ImpresaSeccion> lSecciones, boolean today) {
        return paginaEIDAO.saveAllPages(lSecciones, today);
    }
}
