/*
 * Maps the app's news model to and from a local SQLite database: sections, section categories,
 * articles and their child rows (photos, videos, prime media, embedded HTML, related items,
 * rails), ad settings and search terms. Every method works on the one SQLiteDatabase handed to the
 * constructor. Writes turn objects into ContentValues through the get*Content helpers. Reads turn
 * cursor rows back into objects through the build* helpers. buildArticle runs further queries for
 * each row to attach children. Saving a section's articles first clears that section and its
 * articles, so it relies on deleteArticles running before the saveArticle calls. Several writes
 * run inside transactions on the shared handle, and calls from one such method into another nest
 * inside the outer transaction.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.SparseIntArray;

import com.tallevel.grdroid.ads.AdConfig;
import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.database.tables.PrimeTable;
import com.tallevel.noticiasplay.objects.Anuncio;
import com.tallevel.noticiasplay.objects.Articulo;
import com.tallevel.noticiasplay.objects.ArticuloAudio;
import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.ArticuloHeader;
import com.tallevel.noticiasplay.objects.ArticuloOpinion;
import com.tallevel.noticiasplay.objects.ArticuloRel;
import com.tallevel.noticiasplay.objects.ArticuloRiel;
import com.tallevel.noticiasplay.objects.ArticuloVideo;
import com.tallevel.noticiasplay.objects.ArticuloWeb;
import com.tallevel.noticiasplay.objects.CategoriaSeccion;
import com.tallevel.noticiasplay.objects.Foto;
import com.tallevel.noticiasplay.objects.Galeria;
import com.tallevel.noticiasplay.objects.GrVideo;
import com.tallevel.noticiasplay.objects.Header;
import com.tallevel.noticiasplay.objects.HubInfo;
import com.tallevel.noticiasplay.objects.IncludeRS;
import com.tallevel.noticiasplay.objects.MediaElement;
import com.tallevel.noticiasplay.objects.Seccion;
import com.tallevel.noticiasplay.objects.SeccionLite;
import com.tallevel.noticiasplay.objects.VideoLight;
import com.tallevel.noticiasplay.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DAO que encapsula toda la logica que accede a la tabla de noticias
 * **/
public class NoticiasDAO {

  /**
   * Same value SQLiteDatabase.insert returns when a row cannot be inserted, so insert results can
   * be compared against it directly.
   */
  private static final int ERROR = -1;
  /**
   * Bound as a text argument when filtering the Buscador column. SQLite compares it to the stored
   * integer 1 through column affinity.
   */
  private static final String TRUE = "1";

  /**
   * Projection shared by every query that feeds buildSeccionLite. That builder calls
   * getColumnIndexOrThrow on each of these names, so removing one here makes it throw.
   */
  private static final String[] COLS_SECCION_LITE = new String[]{
          "Id",
          "Nombre",
          "Descripcion",
          "UrlFeed",
          "BkgUrl",
          "HeaderUrl",
          "Tipop",
          "urlc",
          "TxtColor",
          "PreviewUrl",
          "ca"
  };

  /**
   * Minimal projection used only by getSeccionesAlertas. It must contain every column
   * buildSeccionesAlertas reads.
   */
  private static final String[] COLS_SECCION_ALERTA = new String[]{
          "Id",
          "Nombre",
          "Tipop"
  };

  /**
   * Delimiter used both to join the ad config arrays in getAdConfigContent and to split them again
   * in buildAdConfig. Both sides must keep the same value or stored rows will not round-trip.
   */
  private static final String SEPARATOR = ",";

  public static final String TAG = "NoticiasDAO";
  /**
   * Owned by the caller and never closed here. Each method opens and ends its own transactions on
   * it, so calls made from inside another method's transaction join that outer transaction.
   */
  private SQLiteDatabase db;

  /**
   * Keeps the handle for use by every query and write in the class. The class performs no checks
   * on the handle itself.
   */
  public NoticiasDAO(SQLiteDatabase db) {
    this.db = db;
  }

  //region Audio
  private ArticuloAudio buildAudio(Cursor cursor) {
    // Reads the fixed column list selected in getAudios. The article's "contenido" column is
    // mapped to the audio summary, and getColumnIndexOrThrow throws if the query ever drops one of
    // these columns.
    ArticuloAudio audio = new ArticuloAudio();

    audio.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
    audio.setCategoria(cursor.getString(cursor.getColumnIndexOrThrow("categoria")));
    audio.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow("titulo")));
    audio.setAutor(cursor.getString(cursor.getColumnIndexOrThrow("autor")));
    audio.setResumen(cursor.getString(cursor.getColumnIndexOrThrow("contenido")));
    audio.setImagenUrl(cursor.getString(cursor.getColumnIndexOrThrow("imagen")));
    audio.setMp3Url(cursor.getString(cursor.getColumnIndexOrThrow("mp3")));
    audio.setTipowss(cursor.getString(cursor.getColumnIndexOrThrow("mp3Tipowss")));
    audio.setInfostatsIdfp(cursor.getString(cursor.getColumnIndexOrThrow("is3idfp")));
    audio.setInfostatsFechapub(cursor.getString(cursor.getColumnIndexOrThrow("is3fechapub")));
    audio.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    audio.setCxSiteIndex(cursor.getInt(cursor.getColumnIndexOrThrow("siteIndex")));

    return audio;
  }
  //endregion

  //region Photos
  //region Otras Fotos
  private Foto buildPhoto(Cursor cursor) {
    // Reads only the four columns that getPhotos projects, so the two lists must stay in step.
    Foto foto = new Foto();

    foto.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("UrlImgGdePrev")));
    foto.setPie(cursor.getString(cursor.getColumnIndexOrThrow("Pie")));

    foto.setTipowss(cursor.getString(cursor.getColumnIndexOrThrow("tipowss")));
    foto.setIt(cursor.getString(cursor.getColumnIndexOrThrow("it")));
    return foto;
  }

  private ContentValues getPhotoContent(Foto foto, int idArticle,
                                        int idProducto, int position) {
    // The article id is stored under IdGaleria. Position records the array index, which getPhotos
    // later sorts by to restore the original order.
    ContentValues content = new ContentValues();

    content.put("IdGaleria", idArticle);
    content.put("IdProducto", idProducto);
    content.put("Position", position);
    content.put("UrlImgGdePrev", foto.getImageUrl());
    content.put("Pie", foto.getPie());

    content.put("tipowss", foto.getTipowss());
    content.put("it", foto.getIt());
    return content;
  }
  //endregion

  private boolean savePhoto(Foto foto, int idArticle, int idProducto, int position) {
    // Starts at 0 so that a thrown exception and a failed insert (which returns -1) both end up
    // reported as false by the "greater than zero" test.
    long id = 0;
    try {
      id = db.insert("ImpresaFoto", null, getPhotoContent(foto, idArticle, idProducto, position));
    } catch (Exception e) {
      Log.e(TAG, "savePhoto(): " + e.getMessage());
    }
    return id > 0;
  }

  /**
   * Each photo is stored with its array index as Position. A failure on one photo does not stop
   * the rest; it only triggers the warning after the loop. A null array stores nothing.
   */
  private void savePhotos(Foto[] photos, int idArticle, int idProducto) {
    if (photos == null) {
      return;
    }
    int photosSaved = 0;
    for (int i = 0; i < photos.length; i++) {
      if (savePhoto(photos[i], idArticle, idProducto, i)) {
        photosSaved++;
      }
    }
    if (photosSaved < photos.length) {
      Log.w(TAG, "savePhotos: Not all photos were saved");
    }
  }

  private Foto[] getPhotos(int idArticle, int idProducto) {
    // Builds an array sized from the cursor's row count and fills it in Position order. If the
    // query throws before the array is allocated, the method returns null. An article with no
    // photo rows returns an empty array.
    Foto[] photos = null;
    Cursor cursor = null;
    try {
      cursor = db.query("ImpresaFoto", new String[]{"UrlImgGdePrev", "Pie", "tipowss", "it"}, "IdGaleria = ? AND IdProducto = ?", new String[]{String.valueOf(idArticle), String.valueOf(idProducto)}, null, null, "Position");
      photos = new Foto[cursor.getCount()];
      int fotoIndex = 0;
      while (cursor.moveToNext()) {
        photos[fotoIndex] = buildPhoto(cursor);
        fotoIndex++;
      }
    } catch (Exception e) {
      Log.e(TAG, "getPhotos(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return photos;
  }

  /**
   * Replaces the whole LoMasBuscado table. The index of each inner list is stored as "seccion", so
   * terms from list 2 get seccion 2. Delete and inserts share one transaction. If a SQLException
   * stops the loop, the transaction is never marked successful, and endTransaction rolls the table
   * back to its previous contents.
   */
  public void saveLoMasBuscado(List<List<String>> loMasBuscados){
    try{
      db.beginTransaction();
      //Limpiamos la tabla
      db.delete("LoMasBuscado", null, null);
      for (int i=0; i < loMasBuscados.size(); i++){
        for(String value : loMasBuscados.get(i)) {
          ContentValues loMasBuscado = getLoMasBuscadoContent(value, i);
          db.insert("LoMasBuscado", null, loMasBuscado);
        }
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "saveLoMasBuscado(): " + e.getMessage());
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Reads every stored term and regroups it by its "seccion" value. The result always has six
   * inner lists, some possibly empty, even when the table is empty or the query fails.
   */
  public List<List<String>> getLoMasBuscado(){
    List<List<String>> resp = new ArrayList<>();
    try(Cursor cursor = db.query("LoMasBuscado", null,null,null,
            null,null, null)) {
      // Pre-creates buckets 0 to 5, so a stored seccion value must fall in that range. A larger
      // value makes resp.get throw IndexOutOfBoundsException, which the SQLException handler does
      // not catch.
      for(int i = 0; i < 6; i ++) resp.add(new ArrayList<>());
      while (cursor.moveToNext()) {
        int seccion = cursor.getInt(cursor.getColumnIndexOrThrow("seccion"));
        String palabra = cursor.getString(cursor.getColumnIndexOrThrow("palabra"));
        resp.get(seccion).add(palabra);
      }
    } catch (SQLException e) {
      Log.e(TAG, "getLoMasBuscado(): " + e.getMessage());
    }
    return resp;
  }

  /**
   * Row layout for LoMasBuscado. The module index passed in becomes the group that getLoMasBuscado
   * uses as a list index.
   */
  private ContentValues getLoMasBuscadoContent(String term, int modulo) {
    ContentValues content = new ContentValues();
    content.put("palabra", term);
    content.put("seccion", modulo);
    return content;
  }

  //endregion

  //region HubInfo
  private HubInfo buildHubInfo(Cursor cursor) {
    // Rebuilds layout info from a NoticiasSeccion row. The positional, size and style columns are
    // mandatory, and getColumnIndexOrThrow throws if the query omitted them.
    HubInfo hubInfo = new HubInfo();
    hubInfo.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow("contentType")));

    hubInfo.setPos(cursor.getInt(cursor.getColumnIndexOrThrow("posDefault")));
    hubInfo.setPosA(cursor.getInt(cursor.getColumnIndexOrThrow("posA")));
    hubInfo.setPosB(cursor.getInt(cursor.getColumnIndexOrThrow("posB")));
    hubInfo.setPosC(cursor.getInt(cursor.getColumnIndexOrThrow("posC")));
    hubInfo.setPosD(cursor.getInt(cursor.getColumnIndexOrThrow("posD")));

    hubInfo.setSizeA(cursor.getInt(cursor.getColumnIndexOrThrow("sizeA")));
    hubInfo.setSizeB(cursor.getInt(cursor.getColumnIndexOrThrow("sizeB")));
    hubInfo.setSizeC(cursor.getInt(cursor.getColumnIndexOrThrow("sizeC")));
    hubInfo.setSizeD(cursor.getInt(cursor.getColumnIndexOrThrow("sizeD")));

    hubInfo.setStyleId(cursor.getInt(cursor.getColumnIndexOrThrow("styleId")));
    hubInfo.setStyleName(cursor.getString(cursor.getColumnIndexOrThrow("styleName")));
    hubInfo.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
    hubInfo.setBorderColor(cursor.getString(cursor.getColumnIndexOrThrow("borderColor")));
    hubInfo.setTextColor(cursor.getString(cursor.getColumnIndexOrThrow("textColor")));

    // These six columns are read with getColumnIndex, which returns -1 when the cursor lacks the
    // column. Together with the isNull checks, this leaves the HubInfo's default sizes in place
    // when a column is missing or empty.
    int csizeSmallWidthIndex = cursor.getColumnIndex("csizeSmallWidth");
    int csizeSmallHeightIndex = cursor.getColumnIndex("csizeSmallHeight");
    int csizeRegularWidthIndex = cursor.getColumnIndex("csizeRegularWidth");
    int csizeRegularHeightIndex = cursor.getColumnIndex("csizeRegularHeight");
    int csizeBigWidthIndex = cursor.getColumnIndex("csizeBigWidth");
    int csizeBigHeightIndex = cursor.getColumnIndex("csizeBigHeight");

    if (csizeSmallWidthIndex != -1 && !cursor.isNull(csizeSmallWidthIndex)) {
      hubInfo.getCompactSize().setWidth(cursor.getInt(csizeSmallWidthIndex));
    }
    if (csizeSmallHeightIndex != -1 && !cursor.isNull(csizeSmallHeightIndex)) {
      hubInfo.getCompactSize().setHeight(cursor.getInt(csizeSmallHeightIndex));
    }
    if (csizeRegularWidthIndex != -1 && !cursor.isNull(csizeRegularWidthIndex)) {
      hubInfo.getRegularSize().setWidth(cursor.getInt(csizeRegularWidthIndex));
    }
    if (csizeRegularHeightIndex != -1 && !cursor.isNull(csizeRegularHeightIndex)) {
      hubInfo.getRegularSize().setHeight(cursor.getInt(csizeRegularHeightIndex));
    }
    if (csizeBigWidthIndex != -1 && !cursor.isNull(csizeBigWidthIndex)) {
      hubInfo.getBigSize().setWidth(cursor.getInt(csizeBigWidthIndex));
    }
    if (csizeBigHeightIndex != -1 && !cursor.isNull(csizeBigHeightIndex)) {
      hubInfo.getBigSize().setHeight(cursor.getInt(csizeBigHeightIndex));
    }

    return hubInfo;
  }

  private ContentValues getHubContent(HubInfo hubInfo,
                                      int idSeccion, int idArticulo, int idProducto) {
    ContentValues content = new ContentValues();

    content.put("sectionId", idSeccion);
    content.put("newsId", idArticulo);
    content.put("productId", idProducto);
    content.put("contentType", hubInfo.getContentType());

    content.put("posDefault", hubInfo.getPos());
    content.put("posA", hubInfo.getPosA());
    content.put("posB", hubInfo.getPosB());
    content.put("posC", hubInfo.getPosC());
    content.put("posD", hubInfo.getPosD());

    content.put("sizeA", hubInfo.getSizeA());
    content.put("sizeB", hubInfo.getSizeB());
    content.put("sizeC", hubInfo.getSizeC());
    content.put("sizeD", hubInfo.getSizeD());

    content.put("styleId", hubInfo.getStyleId());
    content.put("styleName", hubInfo.getStyleName());
    content.put("color", hubInfo.getColor());
    content.put("borderColor", hubInfo.getBorderColor());
    content.put("textColor", hubInfo.getTextColor());

    content.put("csizeSmallWidth", hubInfo.getCompactSize().getWidth());
    content.put("csizeSmallHeight", hubInfo.getCompactSize().getHeight());
    content.put("csizeRegularWidth", hubInfo.getRegularSize().getWidth());
    content.put("csizeRegularHeight", hubInfo.getRegularSize().getHeight());
    content.put("csizeBigWidth", hubInfo.getBigSize().getWidth());
    content.put("csizeBigHeight", hubInfo.getBigSize().getHeight());

    return content;
  }
  //endregion

  //region Videos
  private VideoLight buildVideo(Cursor cursor, String is3idfp, String is3fechapub) {
    // Only the infostats values come from the caller and not from the Videos row. getVideo passes
    // the owning article's values in, because getVideoContent does not store them.
    VideoLight video = new VideoLight();

    video.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("imgUrl")));
    video.setIdVideo(cursor.getInt(cursor.getColumnIndexOrThrow("idVideo")));
    video.setTipoVideo(cursor.getInt(cursor.getColumnIndexOrThrow("tipoVideo")));

    video.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow("titulo")));
    video.setResumen(cursor.getString(cursor.getColumnIndexOrThrow("resumen")));
    video.setSharePath(cursor.getString(cursor.getColumnIndexOrThrow("tipowss")));
    video.setProviderIdVideo(cursor.getString(cursor.getColumnIndexOrThrow("ProvideridVideo")));
    video.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("videoUrl")));
    video.setDiscoverUrl(cursor.getString(cursor.getColumnIndexOrThrow("discoverUrl")));

    video.setInfostatsIdfp(is3idfp);
    video.setInfostatsFechapub(is3fechapub);
    video.setIt(cursor.getString(cursor.getColumnIndexOrThrow("it")));
    video.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    video.setCxSiteIndex(cursor.getInt(cursor.getColumnIndexOrThrow("siteIndex")));

    GrVideo grVideo = new GrVideo();
    // These three columns are read as strings and parsed with coarseInt, falling back to 0 when
    // the stored text is not a number. For example, "15" gives 15 and a null value gives 0.
    grVideo.setIdCanal(Utilities.coarseInt(cursor.getString(cursor.getColumnIndexOrThrow("idCanal")), 0));
    grVideo.setIdPrograma(Utilities.coarseInt(cursor.getString(cursor.getColumnIndexOrThrow("idPrograma")), 0));
    grVideo.setIdCategoriaPrograma(Utilities.coarseInt(cursor.getString(cursor.getColumnIndexOrThrow("idCatPrograma")), 0));
    grVideo.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("feedUrl")));
    grVideo.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
    video.setGrVideo(grVideo);

    return video;
  }


  /**
   * Row layout for the Videos table. The article id is stored as idVideo, and that is the key
   * getVideo later queries on together with idProducto.
   */
  private ContentValues getVideoContent(ArticuloVideo video, int idProducto) {
    ContentValues content = new ContentValues();

    content.put("libre", video.getLibre());
    content.put("idVideo", video.getId());
    content.put("idProducto", idProducto);

    content.put("tipoVideo", video.getTipoVideo());
    content.put("titulo", video.getTitulo());
    content.put("resumen", video.getResumen());
    content.put("tipowss", video.getTipowss());
    content.put("ProvideridVideo", video.getProviderIdVideo());
    content.put("videoUrl", video.getVideoUrl());
    content.put("imgUrl", video.getImagenUrl());
    content.put("discoverUrl", video.getDiscoverUrl());

    content.put("it", video.getIt());
    content.put("urlc", video.getUrlCanonica());
    content.put("siteIndex", video.getCxSiteIndex());

    GrVideo grVideo = video.getGrVideo();
    // With no GrVideo, the program columns are simply left out of the row. buildVideo then parses
    // them with default 0 when the row is read back.
    if (grVideo != null) {
      content.put("idCanal", grVideo.getIdCanal());
      content.put("idPrograma", grVideo.getIdPrograma());
      content.put("idCatPrograma", grVideo.getIdCategoriaPrograma());
      content.put("feedUrl", grVideo.getFeedUrl());
      content.put("nombre", grVideo.getNombre());
    }
    return content;
  }

  /**
   * Unlike savePhoto, this starts at ERROR and accepts any id of 0 or more, so only a failed
   * insert or a thrown exception yields false.
   */
  private boolean saveVideo(ArticuloVideo video, int idProducto) {
    long id = ERROR;
    try {
      id = db.insert("Videos", null, getVideoContent(video, idProducto));
    } catch (Exception e) {
      Log.e(TAG, "saveVideo(): " + e.getMessage());
    }
    return id >= 0;
  }
  //endregion

  //region Prime Table
  private MediaElement buildMediaElement(Cursor cursor) {
    // Creates the concrete element from MediaType and fills only the fields of that type. The
    // casts depend on MediaElement.create returning the matching subclass for 8 and 2. Any other
    // type is logged and returned without its fields filled.
    MediaElement mediaElement = MediaElement.create(cursor.getInt(cursor.getColumnIndexOrThrow("MediaType")));

    if (mediaElement.getMediaType() == 8) {

      //region Se construye objeto para mediatype = 8 (i.e Foto)
      Foto foto = (Foto) mediaElement;

      foto.setTipowss(cursor.getString(cursor.getColumnIndexOrThrow("SharePath")));
      foto.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("ImagenUrl")));
      foto.setPie(cursor.getString(cursor.getColumnIndexOrThrow("Pie")));
      //endregion

    } else if (mediaElement.getMediaType() == 2) {

      //region Se contruye objeto para MediaType = 2 (i.e Video)
      VideoLight video = (VideoLight) mediaElement;
      video.setInfostatsIdfp(cursor.getString(cursor.getColumnIndexOrThrow("Is3idfp")));
      video.setInfostatsFechapub(cursor.getString(cursor.getColumnIndexOrThrow("Is3fechapub")));
      video.setIdVideo(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
      video.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("ImagenUrl")));
      video.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow("Titulo")));
      video.setResumen(cursor.getString(cursor.getColumnIndexOrThrow("Resumen")));
      video.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("VideoUrl")));
      video.setProviderIdVideo(cursor.getString(cursor.getColumnIndexOrThrow("ProviderIdVideo")));
      video.setDiscoverUrl(cursor.getString(cursor.getColumnIndexOrThrow("DiscoverUrl")));
      video.setTipoVideo(cursor.getInt(cursor.getColumnIndexOrThrow("TipoVideo")));
      video.setSharePath(cursor.getString(cursor.getColumnIndexOrThrow("SharePath")));

      // getInt returns 0 for NULL columns, so a GrVideo is attached only when at least one of the
      // three values was actually stored. Example: idPrograma 0, category 0 and an empty feedUrl
      // leave the video without a GrVideo.
      int idCatttegoriaPrograma = cursor.getInt(cursor.getColumnIndexOrThrow(("idCatPrograma")));
      int idPrograma = cursor.getInt(cursor.getColumnIndexOrThrow("idPrograma"));
      String feedUrl = cursor.getString(cursor.getColumnIndexOrThrow("feedUrl"));

      if (idCatttegoriaPrograma != 0 || idPrograma != 0 || !Utilities.isNullorEmpty(feedUrl))
        video.setGrVideo(new GrVideo(idPrograma, idCatttegoriaPrograma, feedUrl));
      //endregion

    } else {
      Log.e(TAG, "buildMediaElement(): unknown mediaType: " + mediaElement.getMediaType());
    }

    return mediaElement;
  }

  /**
   * Writes MediaType and the owning article keys on every row, then only the columns of that media
   * type. buildMediaElement must read the same names back.
   */
  private ContentValues getPrimeContent(MediaElement mediaElement,
                                        int idArticle, int idProducto) {
    ContentValues prime = new ContentValues();

    prime.put("MediaType", mediaElement.getMediaType());
    prime.put("NewsId", idArticle);
    prime.put("ProductId", idProducto);

    if (mediaElement.getMediaType() == 8) {

      //region Si mediaType = 8 solo se agregan los campos de Foto
      Foto foto = (Foto) mediaElement;
      prime.put("ImagenUrl", foto.getImageUrl());
      prime.put("Pie", foto.getPie());
      prime.put("SharePath", foto.getTipowss());
      //endregion

    } else if (mediaElement.getMediaType() == 2) {

      //region Si mediaType = 2 solo se agregan los campos de video
      VideoLight video = (VideoLight) mediaElement;
      prime.put("Is3idfp", video.getInfostatsIdfp());
      prime.put("Is3fechapub", video.getInfostatsFechapub());
      prime.put("Id", video.getIdVideo());
      prime.put("ImagenUrl", video.getImageUrl());
      prime.put("Titulo", video.getTitulo());
      prime.put("Categoria", video.getCategoria());
      prime.put("Resumen", video.getResumen());
      prime.put("VideoUrl", video.getVideoUrl());
      prime.put("ProviderIdVideo", video.getProviderIdVideo());
      prime.put("DiscoverUrl", video.getDiscoverUrl());
      prime.put("TipoVideo", video.getTipoVideo());
      prime.put("SharePath", video.getSharePath());

      GrVideo grVideo = video.getGrVideo();
      if (grVideo != null) {
        prime.put("idCatPrograma", grVideo.getIdCategoriaPrograma());
        prime.put("idPrograma", grVideo.getIdPrograma());
        prime.put("feedUrl", grVideo.getFeedUrl());
      }
      //endregion
    }

    return prime;
  }

  /**
   * Uses the same "greater than zero" test as savePhoto. An exception is logged and counted as not
   * saved.
   */
  private boolean savePrimeElement(MediaElement mediaElement, int idArticle, int idProducto) {
    long id = 0;
    try {
      id = db.insert("PrimeTable", null, getPrimeContent(mediaElement, idArticle, idProducto));
    } catch (Exception e) {
      Log.e(TAG, "savePrimeElement(): " + e.getMessage());
    }
    return id > 0;
  }

  /**
   * Saves each element on its own. A failure does not stop the loop; the warning fires when fewer
   * rows were saved than the list holds. A null or empty list is ignored.
   */
  private void savePrime(List<MediaElement> lstMediaElement, int idArticle, int idProducto) {
    if (Utils.isNullorEmptyList(lstMediaElement)) return;

    int mediaElementsSaved = 0;
    for (MediaElement mediaElement : lstMediaElement) {
      if (savePrimeElement(mediaElement, idArticle, idProducto)) mediaElementsSaved++;
    }
    if (mediaElementsSaved < lstMediaElement.size()) {
      Log.w(TAG, "savePrime(): Not all elements were saved");
    }
  }

  /**
   * Delegates to PrimeTable.upgrade on this handle, passing 0 for both version arguments.
   */
  public void upgradePrime() {
    PrimeTable.upgrade(db, 0, 0);
  }

  /**
   * Returns the media rows for one article and product in the order the query yields them. An
   * empty result becomes null, so callers must check for null and not for an empty list. Only
   * IllegalStateException is caught; other exceptions reach the caller.
   */
  public List<MediaElement> getPrime(int articleId, int productId) {
    List<MediaElement> lstMedia = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = db.query("PrimeTable", null, "NewsId = ? AND ProductId = ?", new String[]{String.valueOf(articleId), String.valueOf(productId)}, null, null, null);
      while (cursor.moveToNext()) {
        MediaElement mediaElement = buildMediaElement(cursor);
        if (mediaElement != null) lstMedia.add(mediaElement);
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getPrime(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return lstMedia.isEmpty() ? null : lstMedia;
  }
  //endregion

  //region IncludeRs
  private void saveIncludeRs(List<IncludeRS> lstIncludeRs, int articleId, int productId) {
    if (Utils.isNullorEmptyList(lstIncludeRs)) return;

    for (IncludeRS includeRS : lstIncludeRs) {
      long id = 0;
      ContentValues values = new ContentValues();
      values.put("NewsId", articleId);
      values.put("ProductId", productId);
      values.put("ItemIndex", includeRS.getIndex());
      values.put("Html", includeRS.getHtml());
      values.put("Dominio", includeRS.getDominio());
      id = db.insert("IncludeRsTable", null, values);
      if (id == ERROR)
        Log.w(TAG, "saveIncludeRs() : not saved for newsId: " + articleId);
    }

  }

  /**
   * Reads the embedded HTML entries of one article. As in getPrime, no rows gives null instead of
   * an empty list.
   */
  private List<IncludeRS> getLstIncludeRs(int articleId, int productId) {
    List<IncludeRS> lstIncludeRs = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = db.query("IncludeRsTable", new String[]{"ItemIndex", "Html", "Dominio"}, "NewsId = ?  AND ProductId = ? ", new String[]{String.valueOf(articleId), String.valueOf(productId)}, null, null, null);
      while (cursor.moveToNext()) {
        IncludeRS includeRS = new IncludeRS();

        includeRS.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("ItemIndex")));
        includeRS.setHtml(cursor.getString(cursor.getColumnIndexOrThrow("Html")));

        if (cursor.getColumnIndex("Dominio") > -1) {
          includeRS.setDominio(cursor.getString(cursor.getColumnIndexOrThrow("Dominio")));
        }

        lstIncludeRs.add(includeRS);
      }

    } catch (IllegalStateException e) {
      Log.e(TAG, "getLstIncludeRs(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return lstIncludeRs.isEmpty() ? null : lstIncludeRs;
  }
  //endregion

  //region Related
  private void saveRelated(List<ArticuloRel> lst, int articleId,
                           int productId, int isRel2) {
    if (Utils.isNullorEmptyList(lst)) return;

    for (ArticuloRel rel : lst) {
      ContentValues values = new ContentValues();
      values.put("ParentId", articleId);

      values.put("Id", rel.getId());
      values.put("Url", rel.getUrlNota());
      values.put("Hour", rel.getHoraPub());

      values.put("Mp3Url", rel.getMp3Url());
      values.put("Mp3SharePath", rel.getMp3SharePath());

      values.put("Is3Idfp", rel.is3idfp());
      values.put("Is3FechaPub", rel.is3fechapub());
      values.put("SharePath", rel.getTipowss());
      values.put("Title", rel.getTitulo());
      values.put("Summary", rel.getResumen());
      values.put("Category", rel.getCategoria());
      values.put("UrlImage", rel.getImagenUrl());
      values.put("It", rel.getIt());
      values.put("Comments", rel.getTotalComentarios());
      values.put("IsRel2", isRel2);

      values.put("ProductId", productId);

      try {
        db.insertOrThrow("RelacionadosTable", null, values);
      } catch (Exception e) {
        Log.e(TAG, "saveRelated() : exception, already in table: ");
      }
    }
  }

  /**
   * Reads the related items of one parent article. The projection lists every column the loop
   * reads, because each read uses getColumnIndexOrThrow. No rows gives null.
   */
  private List<ArticuloRel> getRelacionados(int articleId, int productId) {
    List<ArticuloRel> lstRel = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query(
              "RelacionadosTable",
              new String[]{
                      "Id",
                      "ParentId",

                      "IsRel2",

                      "Is3Idfp",
                      "Is3FechaPub",
                      "SharePath",
                      "Title",
                      "Summary",
                      "Category",
                      "It",
                      "UrlImage",
                      "Comments",

                      "Url",
                      "Mp3Url",
                      "Hour",
                      "Mp3SharePath",

                      "ProductId"
              },
              "ParentId = ?  AND ProductId = ? ",
              new String[]{String.valueOf(articleId), String.valueOf(productId)},
              null,
              null,
              null
      );

      while (cursor.moveToNext()) {
        ArticuloRel articulo = new ArticuloRel();
        articulo.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));

        articulo.set3idfp(cursor.getString(cursor.getColumnIndexOrThrow("Is3Idfp")));
        articulo.set3fechapub(cursor.getString(cursor.getColumnIndexOrThrow("Is3FechaPub")));
        articulo.setTipowss(cursor.getString(cursor.getColumnIndexOrThrow("SharePath")));

        articulo.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
        articulo.setResumen(cursor.getString(cursor.getColumnIndexOrThrow("Summary")));
        articulo.setCategoria(cursor.getString(cursor.getColumnIndexOrThrow("Category")));

        articulo.setImagenUrl(cursor.getString(cursor.getColumnIndexOrThrow("UrlImage")));
        // The article URL is not stored. It is rebuilt from SharePath plus the literal suffix
        // "/[ID_APP]"; for example, "a/b" becomes "a/b/[ID_APP]".
        articulo.setUrlArticulo(cursor.getString(cursor.getColumnIndexOrThrow("SharePath")) + "/[ID_APP]");

        articulo.setMp3Url(cursor.getString(cursor.getColumnIndexOrThrow("Mp3Url")));
        articulo.setHoraPub(cursor.getString(cursor.getColumnIndexOrThrow("Hour")));
        articulo.setMp3SharePath(cursor.getString(cursor.getColumnIndexOrThrow("Mp3SharePath")));
        articulo.setTotalComentarios(cursor.getString(cursor.getColumnIndexOrThrow("Comments")));
        articulo.setIt(cursor.getString(cursor.getColumnIndexOrThrow("It")));

        articulo.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("ProductId")));

        lstRel.add(articulo);
      }

    } catch (IllegalStateException e) {
      Log.e(TAG, "getLstIncludeRs(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return lstRel.isEmpty() ? null : lstRel;
  }
  //endregion

  //region Articulo Riel
  private ContentValues getRielContent(ArticuloBase article, int idRiel) {
    ContentValues content = new ContentValues();
    content.put("rielId", idRiel);
    content.put("newsId", article.getId());
    content.put("productId", article.getIdProducto());

    content.put("position", article.getHubInfo().getPos());
    content.put("styleId", article.getHubInfo().getStyleId());
    content.put("styleBkgColor", article.getHubInfo().getColor());
    content.put("styleTxtColor", article.getHubInfo().getTextColor());

    return content;
  }

  /**
   * Loads a rail's children by joining Rieles to Noticias on id and product, ordered by the stored
   * position. Each row goes through buildArticle, so the child's own sub-data is queried too. A
   * fresh HubInfo is then built from the rail's style columns, replacing any layout the child had.
   */
  private List<ArticuloBase> getArticulosRiel(int idRiel) {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables("Rieles LEFT JOIN Noticias ON newsId = id AND productId = idproducto");
      cursor = builder.query(db, null, "rielId = ?", new String[]{String.valueOf(idRiel)}, null, null, "position");
      while (cursor.moveToNext()) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          HubInfo hubInfo = new HubInfo();

          hubInfo.setPos(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
          hubInfo.setStyleId(cursor.getInt(cursor.getColumnIndexOrThrow("styleId")));
          hubInfo.setColor(cursor.getString(cursor.getColumnIndexOrThrow("styleBkgColor")));
          hubInfo.setTextColor(cursor.getString(cursor.getColumnIndexOrThrow("styleTxtColor")));

          articulo.setHubInfo(hubInfo);
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulosRiel() - Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }
  //endregion

  //region Articulo
  private ContentValues getArticleContent(ArticuloBase article) {
    ContentValues content = new ContentValues();
    content.put("id", article.getId());
    content.put("idproducto", article.getIdProducto());
    content.put("tipo", article.getTipo());
    content.put("libre", article.getLibre());
    content.put("titulo", article.getTitulo());
    content.put("resumen", article.getResumen());
    content.put("categoria", article.getCategoria());
    content.put("fechaPub", article.getFechaPub());
    content.put("urlc", article.getUrlCanonica());
    content.put("siteIndex", article.getCxSiteIndex());
    content.put("tipoFormato", article.getTipoFormato());
    content.put("imagen", article.getImagenUrl());
    content.put("is3idfp", article.getInfostatsIdfp());
    content.put("is3fechapub", article.getInfostatsFechapub());
    content.put("it", article.getIt());
    content.put("sharePath", article.getTipowss());
    content.put("totalComentarios", article.getTotalComentarios());
    content.put("totalFotogalerias", article.getTotalFotogalerias());
    content.put("totalVideos", article.getTotalVideos());

    GrVideo grVideo = article.getGrVideo();
    if (grVideo != null) {
      content.put("feedUrl", grVideo.getFeedUrl());
      content.put("idPrograma", grVideo.getIdPrograma());
      content.put("idCatPrograma", grVideo.getIdCategoriaPrograma());
    }

    if (article instanceof Articulo) {
      Articulo art = (Articulo) article;
      content.put("idplaza", art.getIdPlaza());
      content.put("tipoelemento", art.getTipoElemento());
      content.put("tituloNota", art.getTituloDetalle());
      content.put("autor", art.getAutor());
      content.put("ciudad", art.getCiudad());
      content.put("fechaHora", art.getFechaHora());
      content.put("contenido", art.getTexto());
      content.put("mp3", art.getMp3Url());
      content.put("mp3Tipowss", art.getMp3SharePath());
    } else if (article instanceof ArticuloAudio) {
      ArticuloAudio audio = (ArticuloAudio) article;
      content.put("mp3", audio.getMp3Url());
    } else if (article instanceof Anuncio) {
      Anuncio anuncio = (Anuncio) article;
      content.put("url", anuncio.getUrl());
      content.put("isOas", anuncio.isPromo() ? 1 : 0);
    } else if (article instanceof ArticuloWeb) {
      ArticuloWeb web = (ArticuloWeb) article;
      content.put("url", web.getClickUrl());
    } else if (article instanceof ArticuloOpinion) {
      ArticuloOpinion opinion = (ArticuloOpinion) article;
      content.put("idplaza", opinion.getIdPlaza());
      content.put("tipoelemento", opinion.getTipoElemento());
      content.put("autor", opinion.getAutor());
      content.put("ciudad", opinion.getCiudad());
      content.put("fechaHora", opinion.getFechaHora());
      content.put("contenido", opinion.getTexto());
      content.put("mp3", opinion.getMp3Url());
      content.put("mp3Tipowss", opinion.getMp3SharePath());
      content.put("url", opinion.getFeedUrl());
      content.put("origen", opinion.getOrigen());
    } else if (article instanceof ArticuloHeader) {
      ArticuloHeader header = (ArticuloHeader) article;
      content.put("imagen", header.getHeaderUrl());
      content.put("url", header.getLogoUrl());
    } else if (article instanceof ArticuloRiel) {
      // A rail's widget id is stored in "contenido", and its canonical URL replaces the "urlc"
      // value written above. This happens only when the widget id is non-empty. buildArticle
      // restores the widget id only when the rail has no children.
      if (!Utilities.isNullorEmpty(article.getWidgetId())) {
        ArticuloRiel extra = (ArticuloRiel) article;
        content.put("urlc", extra.getCannonicalUrl());
        content.put("contenido", article.getWidgetId());
      }
    }

    return content;
  }

  /**
   * Instantiates the subtype chosen by the "tipo" column and returns null when
   * ArticuloBase.createArticle yields nothing. Callers skip null results. Some subtypes trigger
   * extra queries per row (prime, embeds, related, video, photos, rail children), so reading N
   * articles can issue several queries each.
   */
  private ArticuloBase buildArticle(Cursor cursor) {
    ArticuloBase base = ArticuloBase.createArticle(cursor.getInt(cursor.getColumnIndexOrThrow("tipo")));

    if (base == null) {
      return null;
    }
    base.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
    base.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("idproducto")));
    base.setTipo(cursor.getInt(cursor.getColumnIndexOrThrow("tipo")));
    base.setLibre(cursor.getInt(cursor.getColumnIndexOrThrow("libre")));
    base.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow("titulo")));
    base.setResumen(cursor.getString(cursor.getColumnIndexOrThrow("resumen")));
    base.setCategoria(cursor.getString(cursor.getColumnIndexOrThrow("categoria")));
    base.setFechaPub(cursor.getString(cursor.getColumnIndexOrThrow("fechaPub")));
    base.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    base.setCxSiteIndex(cursor.getInt(cursor.getColumnIndexOrThrow("siteIndex")));
    base.setTipoFormato(cursor.getString(cursor.getColumnIndexOrThrow("tipoFormato")));
    base.setImagenUrl(cursor.getString(cursor.getColumnIndexOrThrow("imagen")));
    base.setInfostatsIdfp(cursor.getString(cursor.getColumnIndexOrThrow("is3idfp")));
    base.setInfostatsFechapub(cursor.getString(cursor.getColumnIndexOrThrow("is3fechapub")));
    base.setIt(cursor.getString(cursor.getColumnIndexOrThrow("it")));
    base.setTipowss(cursor.getString(cursor.getColumnIndexOrThrow("sharePath")));
    base.setTotalComentarios(cursor.getString(cursor.getColumnIndexOrThrow("totalComentarios")));
    base.setTotalFotogalerias(cursor.getInt(cursor.getColumnIndexOrThrow("totalFotogalerias")));
    base.setTotalVideos(cursor.getInt(cursor.getColumnIndexOrThrow("totalVideos")));

    GrVideo grVideo = new GrVideo();
    grVideo.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("feedUrl")));
    grVideo.setIdPrograma(cursor.getInt(cursor.getColumnIndexOrThrow("idPrograma")));
    grVideo.setIdCategoriaPrograma(cursor.getInt(cursor.getColumnIndexOrThrow("idCatPrograma")));

    // A GrVideo is kept only when both the feed URL is non-empty and the program id is positive.
    // For example, feedUrl "x" with idPrograma 0 leaves the article without one.
    if (!Utilities.isNullorEmpty(grVideo.getFeedUrl()) && grVideo.getIdPrograma() > 0) {
      base.setGrVideo(grVideo);
    }

    if (base instanceof Articulo) {
      Articulo art = (Articulo) base;
      art.setIdPlaza(cursor.getInt(cursor.getColumnIndexOrThrow("idplaza")));
      art.setTipoElemento(cursor.getInt(cursor.getColumnIndexOrThrow("tipoelemento")));
      art.setTituloDetalle(cursor.getString(cursor.getColumnIndexOrThrow("tituloNota")));
      art.setAutor(cursor.getString(cursor.getColumnIndexOrThrow("autor")));
      art.setCiudad(cursor.getString(cursor.getColumnIndexOrThrow("ciudad")));
      art.setFechaHora(cursor.getString(cursor.getColumnIndexOrThrow("fechaHora")));
      art.setTexto(cursor.getString(cursor.getColumnIndexOrThrow("contenido")));
      art.setMp3Url(cursor.getString(cursor.getColumnIndexOrThrow("mp3")));
      art.setMp3SharePath(cursor.getString(cursor.getColumnIndexOrThrow("mp3Tipowss")));

      // These three child lists are null when nothing is stored, matching the empty-to-null rule
      // of getPrime, getLstIncludeRs and getRelacionados.
      art.setPrime(getPrime(base.getId(), base.getIdProducto()));
      art.setLstIncludeRS(getLstIncludeRs(base.getId(), base.getIdProducto()));
      List<ArticuloRel> lstRel = getRelacionados(base.getId(), base.getIdProducto());
      art.setArticulosRelacionadosList(lstRel);
    } else if (base instanceof ArticuloVideo) {
      ArticuloVideo video = (ArticuloVideo) base;
      video.fill(getVideo(base.getId(), base.getIdProducto(), base.getInfostatsIdfp(), base.getInfostatsFechapub()));
    } else if (base instanceof Galeria) {
      Galeria galeria = (Galeria) base;
      galeria.setFotos(getPhotos(base.getId(), base.getIdProducto()));
    } else if (base instanceof ArticuloAudio) {
      ArticuloAudio audio = (ArticuloAudio) base;
      audio.setMp3Url(cursor.getString(cursor.getColumnIndexOrThrow("mp3")));
    } else if (base instanceof Anuncio) {
      Anuncio anuncio = (Anuncio) base;
      anuncio.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
      anuncio.setPromo(1 == cursor.getInt(cursor.getColumnIndexOrThrow("isOas")));
    } else if (base instanceof ArticuloWeb) {
      ArticuloWeb web = (ArticuloWeb) base;
      web.setClickUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
    } else if (base instanceof ArticuloRiel) {
      // Loading a rail recursively loads its children through getArticulosRiel. Only when that
      // list is empty is "contenido" read back as the widget id, mirroring how getArticleContent
      // stored it.
      ArticuloRiel extra = (ArticuloRiel) base;
      extra.setChilds(getArticulosRiel(base.getId()));
      if (Utilities.isNullorEmptyList(extra.getChilds())) {
        base.setWidgetId(cursor.getString(cursor.getColumnIndexOrThrow("contenido")));
      }
      extra.setCannonicalUrl(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    } else if (base instanceof ArticuloOpinion) {
      ArticuloOpinion opinion = (ArticuloOpinion) base;
      opinion.setIdPlaza(cursor.getInt(cursor.getColumnIndexOrThrow("idplaza")));
      opinion.setTipoElemento(cursor.getInt(cursor.getColumnIndexOrThrow("tipoelemento")));
      opinion.setAutor(cursor.getString(cursor.getColumnIndexOrThrow("autor")));
      opinion.setCiudad(cursor.getString(cursor.getColumnIndexOrThrow("ciudad")));
      opinion.setFechaHora(cursor.getString(cursor.getColumnIndexOrThrow("fechaHora")));
      opinion.setTexto(cursor.getString(cursor.getColumnIndexOrThrow("contenido")));
      opinion.setMp3Url(cursor.getString(cursor.getColumnIndexOrThrow("mp3")));
      opinion.setMp3SharePath(cursor.getString(cursor.getColumnIndexOrThrow("mp3Tipowss")));
      opinion.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
      opinion.setOrigen(cursor.getString(cursor.getColumnIndexOrThrow("origen")));
      opinion.setPrime(getPrime(base.getId(), base.getIdProducto()));
    } else if (base instanceof ArticuloHeader) {
      ArticuloHeader header = (ArticuloHeader) base;
      header.setHeaderUrl(cursor.getString(cursor.getColumnIndexOrThrow("imagen")));
      header.setLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
    }

    return base;
  }

  /**
   * Looks up the Videos row keyed by the article id and product and builds from the first match
   * only. It returns null when no row exists or an IllegalStateException is thrown.
   */
  private VideoLight getVideo(int id, int idProducto, String is3idfp, String is3Fecha) {
    VideoLight video = null;
    Cursor cursor = null;
    try {
      cursor = db.query("Videos", null, "idVideo = ? AND idProducto = ?", new String[]{String.valueOf(id), String.valueOf(idProducto)}, null, null, null);
      if (cursor.moveToNext()) {
        video = buildVideo(cursor, is3idfp, is3Fecha);
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getVideo() Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return video;
  }

  /**
   * Skips the insert when a Noticias row with the same id and product already exists. This way an
   * article shared by several sections, or saved again, does not duplicate its photos, videos,
   * prime media, embeds or related rows. It returns false only on a null article or a thrown
   * exception.
   */
  private boolean saveArticleData(ArticuloBase article) {
    if (article == null) return false;

    try {
      Cursor cursor = db.query("Noticias", new String[]{"id"}, "id = ? AND idproducto = ?", new String[]{String.valueOf(article.getId()), String.valueOf(article.getIdProducto())}, null, null, null);
      if (!cursor.moveToNext()) {
        db.insert("Noticias", null, getArticleContent(article));
        if (article instanceof Articulo) {
          Articulo art = (Articulo) article;
          savePrime(art.getPrime(), art.getId(), art.getIdProducto());
          saveIncludeRs(art.getLstIncludeRS(), art.getId(), art.getIdProducto());
          saveRelated(art.getArticulosRelacionadosList(), art.getId(), art.getIdProducto(), 0);
        } else if (article instanceof ArticuloVideo) {
          ArticuloVideo video = (ArticuloVideo) article;
          saveVideo(video, video.getIdProducto());
        } else if (article instanceof Galeria) {
          Galeria galeria = (Galeria) article;
          savePhotos(galeria.getFotos(), galeria.getId(), galeria.getIdProducto());
        } else if (article instanceof ArticuloOpinion) {
          ArticuloOpinion opinion = (ArticuloOpinion) article;
          savePrime(opinion.getPrime(), opinion.getId(), opinion.getIdProducto());
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "saveArticleData() idArt:" + article.getId() + ", Error: " + e.getMessage());
      return false;
    }
    return true;
  }
  //endregion

  //region Article
  public boolean saveArticle(ArticuloBase article, int section) {
    try {
      db.insert("NoticiasSeccion", null, getHubContent(article.getHubInfo(), section, article.getId(), article.getIdProducto()));
      saveArticleData(article);
      if (article instanceof ArticuloRiel) {
        ArticuloRiel extra = (ArticuloRiel) article;
        List<ArticuloBase> rielList = extra.getChilds();
        if (!Utilities.isNullorEmptyList(rielList)) {
          for (ArticuloBase baseChild : rielList) {
            db.insert("Rieles", null, getRielContent(baseChild, article.getId()));
            saveArticleData(baseChild);
          }
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "saveArticle() Error:" + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Collects each Rieles row of this rail into a newsId-to-productId map, deletes those articles'
   * data, and then removes the rail rows, all in one transaction. Because the map is keyed by
   * newsId, two rows with the same newsId but different products keep only the last product seen.
   */
  private void deleteRiel(int idRiel) {
    db.beginTransaction();
    try {
      SparseIntArray articleIds;
      Cursor cursor = db.query("Rieles", null, "rielId = ?", new String[]{String.valueOf(idRiel)}, null, null, null);
      if (cursor.getCount() > 0) {
        articleIds = new SparseIntArray();
        int idIndex = cursor.getColumnIndex("newsId");
        int productIdindex = cursor.getColumnIndex("productId");
        while (cursor.moveToNext()) {
          articleIds.put(cursor.getInt(idIndex), cursor.getInt(productIdindex));
        }
        cursor.close();
        deleteRielArticles(articleIds);
        db.delete("Rieles", "rielId = ?", new String[]{String.valueOf(idRiel)});
      } else {
        cursor.close();
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.w(TAG, "Ex deleting riel " + e.getMessage());
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes every stored piece of each listed article from the six tables that hold article data.
   * The whereArgs pair fills each table's own id and product column names. An exception stops the
   * remaining deletions and is only logged.
   */
  private void deleteRielArticles(SparseIntArray articles) {
    try {
      for (int i = 0; i < articles.size(); i++) {

        String id = String.valueOf(articles.keyAt(i));
        String productId = String.valueOf(articles.valueAt(i));

        String[] whereArgs = new String[]{id, productId};
        if (isSafeToDelete(id, productId)) {

          db.delete("Noticias", "id = ? AND idproducto = ?", whereArgs);
          db.delete("ImpresaFoto", "IdGaleria = ? AND IdProducto = ?", whereArgs);
          db.delete("Videos", "idVideo = ? AND idProducto = ?", whereArgs);
          db.delete("PrimeTable", "NewsId = ? AND ProductId = ?", whereArgs);
          db.delete("IncludeRsTable", "NewsId = ? AND ProductId = ?", whereArgs);
          db.delete("RelacionadosTable", "ParentId = ? AND ProductId = ?", whereArgs);
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Ex deleting articles from ids " + e.getMessage());
    }
  }

  /**
   * Clears a section before it is saved again. For each linked article, deleteRiel runs with the
   * article id, which removes nothing unless that id has Rieles rows. The article's data is then
   * removed from all six tables, and finally the section's NoticiasSeccion links. Returns false if
   * any step throws.
   */
  private boolean deleteArticles(int section) {
    try {
      SparseIntArray articles = getArticleIds(section);
      for (int i = 0; i < articles.size(); i++) {

        String id = String.valueOf(articles.keyAt(i));
        String productId = String.valueOf(articles.valueAt(i));

        String[] whereArgs = new String[]{id, productId};

        if (isSafeToDelete(id, productId)) {

          deleteRiel(articles.keyAt(i));
          db.delete("Noticias", "id = ? AND idproducto = ?", whereArgs);
          db.delete("ImpresaFoto", "IdGaleria = ? AND IdProducto = ?", whereArgs);
          db.delete("Videos", "idVideo = ? AND idProducto = ?", whereArgs);
          db.delete("PrimeTable", "NewsId = ? AND ProductId = ?", whereArgs);
          db.delete("IncludeRsTable", "NewsId = ? AND ProductId = ?", whereArgs);
          db.delete("RelacionadosTable", "ParentId = ? AND ProductId = ?", whereArgs);
        }
      }
      db.delete("NoticiasSeccion", "sectionId = ?", new String[]{String.valueOf(section)});
    } catch (Exception e) {
      Log.w(TAG, "Ex deleting articles " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Maps newsId to productId for every link of the section. A newsId linked twice with different
   * products keeps only the last product. Any failure yields whatever was collected so far.
   */
  private SparseIntArray getArticleIds(int section) {
    SparseIntArray ids = new SparseIntArray();

    try {
      Cursor cursor = db.query("NoticiasSeccion", new String[]{"newsId", "productId"}, "sectionId = ?", new String[]{String.valueOf(section)}, null, null, null);

      int idIndex = 0;
      int productIndex;
      if (cursor.getCount() > 0) {
        idIndex = cursor.getColumnIndex("newsId");
        productIndex = cursor.getColumnIndex("productId");

        while (cursor.moveToNext()) {
          ids.put(cursor.getInt(idIndex), cursor.getInt(productIndex));
        }
      }
      cursor.close();

    } catch (Exception e) {
      Log.w(TAG, "Ex getting article ids " + e.getMessage());
    }
    return ids;
  }

  /**
   * The inner UNION gathers section links with newsId above 5000 and a non-null title, plus rail
   * children labelled "section name-rail title". The outer query keeps rows whose article tipo is
   * '7' or whose embedded HTML matches the LIKE pattern, one per article id, newest is3fechapub
   * first. Up to 20 built articles are returned.
   */
  public List<ArticuloBase> getPortadaInteractiva() {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      int cont = 0;
      cursor = db.rawQuery("SELECT m.Nombre AS seccion, n.*, ns.* FROM (SELECT s.posicion, ns.newsId, s.nombre " +
              " FROM NoticiasSeccion AS ns LEFT JOIN Seccion AS s ON s.Id = ns.sectionId " +
              " LEFT JOIN Noticias AS n ON n.id = ns.newsId WHERE ns.newsId > 5000 AND n.titulo NOT NULL" +
              " UNION " +
              "SELECT s.posicion, r.newsId, (SELECT (s.Nombre || \"-\" || n.titulo) )" +
              " FROM Rieles AS r LEFT JOIN Noticias AS n ON n.id = r.rielId" +
              " LEFT JOIN NoticiasSeccion AS ns ON ns.newsId = n.id" +
              " LEFT JOIN Seccion AS s ON ns.sectionId = s.Id GROUP BY r.newsId) AS m LEFT JOIN Noticias AS n ON m.newsId = n.id " +
              "LEFT JOIN NoticiasSeccion AS ns ON n.id = ns.newsId " +
              "LEFT JOIN IncludeRsTable AS inc ON n.Id = inc.NewsId " +
              "WHERE n.tipo = '7' OR inc.Html LIKE '%.ex.co%' " +
              "GROUP BY n.id ORDER BY n.is3fechapub DESC", new String[]{});
      // cont counts only articles that were actually built. Each one gets that count as every
      // position, size 1 and style 120. For example, the third accepted article gets all positions
      // set to 2.
      while (cursor.moveToNext() && cont < 20) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          // Replaces the article's stored category with the "seccion" alias from the query, which
          // is either the section name or the combined label for rail children.
          articulo.setCategoria(cursor.getString(cursor.getColumnIndexOrThrow("seccion")));
          articulo.getHubInfo().setAllPos(cont);
          articulo.getHubInfo().setAllSizes(1);
          articulo.getHubInfo().setStyleId(120);
          list.add(articulo);
          cont++;
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulos() - idSeccion: Interactiva, Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }

  /**
   * Returns every article linked to the section with its layout info. There is no ORDER BY, so
   * rows come back in whatever order SQLite yields them, and callers must sort by the HubInfo
   * positions if order matters.
   */
  public List<ArticuloBase> getArticulos(int idSeccion) {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ?";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion)});
      while (cursor.moveToNext()) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulos() - idSeccion:" + idSeccion + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }

  /**
   * Filters on the article id only, so the list holds one entry per section the article is linked
   * to, each with that section's layout.
   */
  public List<ArticuloBase> getArticulo(int idArticle) {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE id =  ?";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idArticle)});
      while (cursor.moveToNext()) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulos() - idSeccion:" + idArticle + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }


  /**
   * Excludes rows with tipo 0 or NULL, which also drops links whose Noticias row is missing. At
   * most maxNumber rows are read; for example, maxNumber 5 yields at most five articles.
   */
  public List<ArticuloBase> getArticulos(int idSeccion, int maxNumber) {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId = ? AND tipo > 0 LIMIT ?";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion), String.valueOf(maxNumber)});
      while (cursor.moveToNext()) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulos() : " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }

  /**
   * Restricts the query to tipo 1 and casts each result to Articulo. This relies on createArticle
   * returning that subtype for tipo 1.
   */
  public List<Articulo> getArticulosSeccion(int idSeccion) {
    List<Articulo> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ? AND tipo =1";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion)});
      while (cursor.moveToNext()) {

        Articulo articulo = (Articulo) buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticulosSeccion() - idSeccion:" + idSeccion + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }


  // Artículos para usar en el widget (tipos 1, 3, 4 y 9)
  public List<ArticuloBase> getArtsSeccionWidget(int idSeccion) {
    List<ArticuloBase> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ? AND tipo IN(1,3,4,9)";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion)});
      while (cursor.moveToNext()) {
        ArticuloBase articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
          list.add(articulo);
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArtsSeccionWidget() - idSeccion:" + idSeccion + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }

  /**
   * Starts with an empty Articulo, so a missing match returns that empty object and not null. If
   * buildArticle returns null for the matched row, null is returned. Only the first matching row
   * is used.
   */
  public Articulo getArticuloSeccionById(int idSeccion, int idArticulo) {
    Articulo articulo = new Articulo();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ? AND tipo =1 AND id = " + idArticulo;
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion)});
      if (cursor.moveToFirst()) {
        articulo = (Articulo) buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArticuloSeccionById() - idSeccion:" + idSeccion + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return articulo;
  }

  /**
   * Same flow as getArticuloSeccionById but without the tipo filter. Missing rows yield an empty
   * Articulo; a row whose type cannot be built yields null.
   */
  public ArticuloBase getArtSeccionByIdWidget(int idSeccion, int idArticulo) {
    ArticuloBase articulo = new Articulo();
    Cursor cursor = null;
    try {
      String statement = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ? AND id = " + idArticulo;
      cursor = db.rawQuery(statement, new String[]{String.valueOf(idSeccion)});
      if (cursor.moveToFirst()) {
        articulo = buildArticle(cursor);
        if (articulo != null) {
          articulo.setHubInfo(buildHubInfo(cursor));
        }
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getArtSeccionByIdWidget() - idSeccion:" + idSeccion + ", Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return articulo;
  }

  /**
   * Same steps as saveArticles but without a transaction, so each insert commits on its own.
   * Nothing is written unless the list is non-empty, the section exists and the old data was
   * cleared. The method still returns true when it skipped, and false only on the two caught
   * exceptions.
   */
  public boolean saveArticlesNT(List<ArticuloBase> articulos, int sectionId) {
    try {

      if (!Utilities.isNullorEmptyList(articulos) &&
              getSeccion(sectionId) != null && deleteArticles(sectionId)) {
        for (ArticuloBase articulo : articulos) {
          saveArticle(articulo, sectionId);
        }
      } else {
        Log.e(TAG, "saveArticlesNT() Section " + sectionId + " cant be saved !");
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "saveArticlesNT() Error:" + e.getMessage());
      return false;
    } catch (SQLiteFullException e) {
      Log.e(TAG, "saveArticlesNT() database or disk is full!...");
      return false;
    }

    return true;
  }

  /**
   * Clearing and reinsertion share one transaction, so readers never see the section half
   * replaced. The transaction is marked successful even when the guard skipped the work, and true
   * is returned in that case as well.
   */
  public boolean saveArticles(List<ArticuloBase> articulos, int sectionId) {
    db.beginTransaction();
    try {

      if (!Utilities.isNullorEmptyList(articulos) &&
              getSeccion(sectionId) != null && deleteArticles(sectionId)) {
        for (ArticuloBase articulo : articulos) {
          saveArticle(articulo, sectionId);
        }
      }

      db.setTransactionSuccessful();
    } catch (IllegalStateException e) {
      Log.e(TAG, "saveArticles() Error:" + e.getMessage());
      return false;
    } finally {
      db.endTransaction();
    }
    return true;
  }

  /**
   * Returns the stored checksum of the section, or "" when the section row is missing or the query
   * fails. A stored NULL is returned as null.
   */
  public String getCheckSum(int idSeccion) {
    String checkSum = "";
    try {
      Cursor cursor = db.query("Seccion", new String[]{"Checksum"}, "Id = ?", new String[]{String.valueOf(idSeccion)}, null, null, null);
      if (cursor.moveToFirst()) {
        checkSum = cursor.getString(0);
      }
      cursor.close();
    } catch (Exception e) {
      Log.w(TAG, "Error getting section checksum " + e.getMessage());
    }
    return checkSum;
  }

  /**
   * Same lookup as getCheckSum but for the canonical URL, with the same "" default.
   */
  public String getUrlCanonica(int idSeccion) {
    String urlCanonica = "";
    try {
      Cursor cursor = db.query("Seccion", new String[]{"urlc"}, "Id = ?", new String[]{String.valueOf(idSeccion)}, null, null, null);
      if (cursor.moveToFirst()) {
        urlCanonica = cursor.getString(0);
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "Error getting urlCanonica from Section: " + idSeccion + " | " + e.getMessage());
    }
    return urlCanonica;
  }

  /**
   * Expects exactly one Seccion row per id. Any other affected-row count, including 0 for an
   * unknown id, is only logged as a warning.
   */
  public void updateChecksum(int idSeccion, String checkSum) {
    ContentValues values = new ContentValues();
    values.put("Checksum", checkSum);
    int rows = db.update("Seccion", values, "Id = ?", new String[]{String.valueOf(idSeccion)});
    if (rows == 1) {
      Log.i(TAG, "updateChecksum(): for idSeccion:" + idSeccion + " checksum:" + checkSum);
    } else {
      Log.w(TAG, "updateChecksum(): error");
    }
  }
  //endregion

  //region Section
  private ContentValues getSectionContent(Seccion seccion) {
    ContentValues content = new ContentValues();
    content.put("Id", seccion.getId());
    content.put("TipoPortada", seccion.getTipoPortada());
    content.put("Uid", seccion.getUid());
    content.put("IdCateg", seccion.getIdCateg());
    if (!Utilities.isNullorEmpty(seccion.getInfostatsIdfp())) {
      content.put("Is3idfp", seccion.getInfostatsIdfp());
    }
    if (!Utilities.isNullorEmpty(seccion.getInfostatsFechapub())) {
      content.put("Is3FechaPub", seccion.getInfostatsFechapub());
    }
    content.put("Nombre", seccion.getNombre());
    content.put("UrlFeed", seccion.getFeedUrl());
    content.put("GrcIdSubc", seccion.getGrcIdSubc());
    content.put("IdOpinion", seccion.getIdOpinion());
    content.put("Visible", seccion.getVisible());
    content.put("Buscador", seccion.getBuscador());
    content.put("NombreEI", seccion.getNombreEi());
    content.put("Libre", seccion.getlibre());
    content.put("Posicion", seccion.getPosicion());
    content.put("Checksum", seccion.getCheckSum());
    content.put("Media", seccion.getMedia());

    content.put("TxtColor", seccion.getTxtColor());
    content.put("IdGrupo", seccion.getIdGrupo());
    if (seccion.getTimestamp() > 0)
      content.put("Timestamp", seccion.getTimestamp());
    content.put("BkgUrl", seccion.getBkgUrl());
    content.put("Descripcion", seccion.getDescription());
    content.put("HeaderUrl", seccion.getHeaderUrl());
    if (!Utilities.isNullorEmpty(seccion.getLogoUrl()))
      content.put("LogoUrl", seccion.getLogoUrl());
    if (!Utilities.isNullorEmpty(seccion.getUrlCanonica()))
      content.put("urlc", seccion.getUrlCanonica());
    if (!Utilities.isNullorEmpty(seccion.getIS3IdMod()))
      content.put("is3idmod", seccion.getIS3IdMod());

    content.put("Tipop", seccion.getTipoP());
    content.put("PreviewUrl", seccion.getPreviewUrl());
    content.put("ca", seccion.getCa());


    return content;
  }

  /**
   * Requires the full Seccion column set, because each read uses getColumnIndexOrThrow. All
   * callers query with a null projection. Visible and Libre become true only for a stored 1.
   */
  private Seccion buildSection(Cursor cursor) {
    Seccion s = new Seccion();
    s.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
    s.setTipoPortada(cursor.getInt(cursor.getColumnIndexOrThrow("TipoPortada")));
    s.setIdCateg(cursor.getString(cursor.getColumnIndexOrThrow("IdCateg")));
    s.setInfostatsIdfp(cursor.getString(cursor.getColumnIndexOrThrow("Is3idfp")));
    s.setInfostatsFechapub(cursor.getString(cursor.getColumnIndexOrThrow("Is3FechaPub")));
    s.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("Nombre")));
    s.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("UrlFeed")));
    s.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp")));
    s.setGrcIdSubc(cursor.getInt(cursor.getColumnIndexOrThrow("GrcIdSubc")));
    s.setIdOpinion(cursor.getInt(cursor.getColumnIndexOrThrow("IdOpinion")));
    s.setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("Visible")) == 1);
    s.setBuscador(cursor.getInt(cursor.getColumnIndexOrThrow("Buscador")));
    s.setNombreEi(cursor.getString(cursor.getColumnIndexOrThrow("NombreEI")));
    s.setLibre(cursor.getInt(cursor.getColumnIndexOrThrow("Libre")) == 1);
    s.setPosicion(cursor.getInt(cursor.getColumnIndexOrThrow("Posicion")));
    s.setCheckSum(cursor.getString(cursor.getColumnIndexOrThrow("Checksum")));
    s.setMedia(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
    s.setTxtColor(cursor.getString(cursor.getColumnIndexOrThrow("TxtColor")));
    s.setIdGrupo(cursor.getInt(cursor.getColumnIndexOrThrow("IdGrupo")));
    s.setBkgUrl(cursor.getString(cursor.getColumnIndexOrThrow("BkgUrl")));
    s.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Descripcion")));
    s.setHeaderUrl(cursor.getString(cursor.getColumnIndexOrThrow("HeaderUrl")));
    s.setLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow("LogoUrl")));
    s.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    s.setIS3IdMod(cursor.getString(cursor.getColumnIndexOrThrow("is3idmod")));

    s.setPreviewUrl(cursor.getString(cursor.getColumnIndexOrThrow("PreviewUrl")));

    return s;
  }

  /**
   * Fills the light section model from the COLS_SECCION_LITE projection. Nothing beyond those
   * columns is read.
   */
  private SeccionLite buildSeccionLite(Cursor cursor) {
    SeccionLite s = new SeccionLite();
    s.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
    s.setName(cursor.getString(cursor.getColumnIndexOrThrow("Nombre")));
    s.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Descripcion")));
    s.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("UrlFeed")));
    s.setHeaderBkgUrl(cursor.getString(cursor.getColumnIndexOrThrow("BkgUrl")));
    s.setHeaderIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("HeaderUrl")));
    s.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    s.setTipop(cursor.getInt(cursor.getColumnIndexOrThrow("Tipop")));
    s.setTextColor(cursor.getString(cursor.getColumnIndexOrThrow("TxtColor")));
    s.setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("PreviewUrl")));
    s.setCa(cursor.getInt(cursor.getColumnIndexOrThrow("ca")));

    return s;
  }

  /**
   * Reads only Id, Nombre and Tipop, the three columns of COLS_SECCION_ALERTA.
   */
  private SeccionLite buildSeccionesAlertas(Cursor cursor) {
    SeccionLite s = new SeccionLite();
    s.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
    s.setName(cursor.getString(cursor.getColumnIndexOrThrow("Nombre")));
    s.setTipop(cursor.getInt(cursor.getColumnIndexOrThrow("Tipop")));

    return s;
  }

  /**
   * Fills only the naming and infostats fields. The rest of the Seccion keeps its defaults.
   */
  private Seccion buildSectionInfostats(Cursor cursor) {
    Seccion seccion = new Seccion();
    seccion.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("Nombre")));
    seccion.setInfostatsIdfp(cursor.getString(cursor.getColumnIndexOrThrow("Is3idfp")));
    seccion.setInfostatsFechapub(cursor.getString(cursor.getColumnIndexOrThrow("Is3FechaPub")));
    seccion.setIS3IdMod(cursor.getString(cursor.getColumnIndexOrThrow("is3idmod")));
    seccion.setUrlCanonica(cursor.getString(cursor.getColumnIndexOrThrow("urlc")));
    return seccion;
  }


  /**
   * Returns null when no row has this id or the query fails. saveArticles and saveArticlesNT use
   * that null to refuse saving articles for an unknown section.
   */
  public Seccion getSeccion(int sectionId) {
    Seccion section = null;
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, "Id = ?", new String[]{String.valueOf(sectionId)}, null, null, null);
      if (cursor.moveToFirst()) {
        section = buildSection(cursor);
      }
    } catch (Exception e) {
      Log.e(TAG, "getSeccion(int " + sectionId + "): Ex: " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return section;
  }

  /**
   * Never returns null: a missing section or a failed query gives a new empty Seccion.
   */
  public Seccion getSeccionInfostats(int sectionId) {
    Seccion section = null;
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", new String[]{"Nombre", "Is3idfp", "Is3FechaPub", "is3idmod", "urlc"}, "Id = ?", new String[]{String.valueOf(sectionId)}, null, null, null);
      if (cursor.moveToFirst()) {
        section = buildSectionInfostats(cursor);
      }
    } catch (Exception e) {
      Log.w(TAG, "getSeccionInfostats(" + sectionId + "): Ex: " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return section != null ? section : new Seccion();
  }


  /**
   * Matches on the exact name and returns the first row. A missing name gives an empty Seccion,
   * not null.
   */
  public Seccion getSeccion(String name) {
    Seccion section = new Seccion();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, "Nombre = ?", new String[]{name}, null, null, null);
      if (cursor.moveToFirst()) {
        section = buildSection(cursor);
      }
    } catch (Exception e) {
      Log.e(TAG, "getSeccion(String nombreSeccion) : Ex: " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return section;
  }

  /**
   * Returns every section ordered by group and then by position inside the group. An error yields
   * the rows read so far.
   */
  public List<Seccion> getSecciones() {
    List<Seccion> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, null, null, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {
        secciones.add(buildSection(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getSecciones(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }

  /**
   * Maps each section id to its stored checksum, visiting rows in the same order as getSecciones.
   */
  public HashMap<Integer, String> getChecksumSecciones() {
    HashMap<Integer, String> sChecksum = new HashMap<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, null, null, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {
        sChecksum.put(cursor.getInt(cursor.getColumnIndexOrThrow("Id")), cursor.getString(cursor.getColumnIndexOrThrow("Checksum")));
      }
    } catch (Exception e) {
      Log.e(TAG, "getSecciones(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return sChecksum;
  }


  /**
   * Keeps only sections whose Buscador column equals 1, in group and position order.
   */
  public List<Seccion> getSeccionesBusqueda() {
    List<Seccion> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, "Buscador=?", new String[]{TRUE}, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {
        secciones.add(buildSection(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getSeccionesBusqueda(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }

  /**
   * Keeps sections whose Tipop is 1 and returns them in the light form, in whatever order SQLite
   * yields.
   */
  public List<SeccionLite> getSeccionesAlertas() {
    List<SeccionLite> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", COLS_SECCION_ALERTA, "Tipop = ? ", new String[]{"1"}, null, null, null);
      while (cursor.moveToNext()) {
        secciones.add(buildSeccionesAlertas(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getSeccionesAlertas(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }

  /**
   * Returns the ad rows stored for one section id, possibly none. Only SQLException is caught, so
   * other errors reach the caller.
   */
  public List<AdConfig> getAdConfigs(String secId) {
    List<AdConfig> secAdConfig = new ArrayList<>();

    try {
      Cursor cursor = db.query("adConfigNoticias", null, "IdSeccion = ?", new String[]{secId}, null, null, null);
      while (cursor.moveToNext()) {
        secAdConfig.add(buildAdConfig(cursor));
      }
      cursor.close();
    } catch (SQLException e) {
      Log.e(TAG, "getAdConfigs() SQLE getting adConfigs by section" + e.getMessage());
    }

    return secAdConfig;
  }

  /**
   * Replaces the section's ad rows in one transaction, so a failure leaves the old rows in place.
   * The list is copied before the loop; a null or empty list leaves the stored rows untouched.
   */
  public void saveAdConfig(List<AdConfig> adConfigList, String secId) {
    if (adConfigList == null ||
            adConfigList.isEmpty()) return;

    List<AdConfig> adConfig = new ArrayList<>(adConfigList);

    db.beginTransaction();
    try {
      db.delete("adConfigNoticias", "IdSeccion = ?", new String[]{secId});
      for (AdConfig sectionAdConfig : adConfig) {
        db.insert("adConfigNoticias", null, getAdConfigContent(sectionAdConfig, secId));
      }

      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "SQLE saving adConfigs for section " + e.getMessage());
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Arrays are stored as comma-joined text. For example, top padding {4, 8, 12} becomes "4,8,12".
   * A null or empty array becomes "". A null AdConfig produces empty ContentValues.
   */
  private ContentValues getAdConfigContent(AdConfig adConfig, String sectionId) {
    ContentValues content = new ContentValues();

    if (adConfig != null) {
      content.put("IdSeccion", sectionId);
      content.put("Posicion", adConfig.getPosicion());
      content.put("adType", adConfig.getAdType());
      content.put("adBrowseOut", adConfig.getAdBrowseOut());
      content.put("adShowAlways", adConfig.getAdShowAlways());

      StringBuilder arrTopPaddingValues = new StringBuilder("");
      int[] arrTopPadding = adConfig.getArrTopPadding();
      if (arrTopPadding != null && arrTopPadding.length > 0) {
        arrTopPaddingValues.append(arrTopPadding[0]);

        for (int i = 1; i < arrTopPadding.length; i++) {
          arrTopPaddingValues.append(SEPARATOR).append(arrTopPadding[i]);
        }
      }
      content.put("ArrTopPadding", arrTopPaddingValues.toString());

      StringBuilder arrNexusValues = new StringBuilder("");
      String[] arrNexusIndex = adConfig.getArrNexusIndex();
      if (arrNexusIndex != null && arrNexusIndex.length > 0) {
        arrNexusValues.append(arrNexusIndex[0]);

        for (int i = 1; i < arrNexusIndex.length; i++) {
          arrNexusValues.append(SEPARATOR).append(arrNexusIndex[i]);
        }
      }
      content.put("ArrNexusIndex", arrNexusValues.toString());
    }

    return content;
  }

  /**
   * Reverses the comma join by splitting. For example, "4,8,12" gives {"4","8","12"}, while a
   * stored "" gives a one-element array holding "". A NULL column would make split throw, and this
   * method does not catch it.
   */
  private AdConfig buildAdConfig(Cursor cursor) {
    AdConfig adConfig = new AdConfig();

    adConfig.setPosicion(cursor.getString(cursor.getColumnIndexOrThrow("Posicion")));
    adConfig.setAdType(cursor.getInt(cursor.getColumnIndexOrThrow("adType")));
    adConfig.setAdBrowseOut(cursor.getInt(cursor.getColumnIndexOrThrow("adBrowseOut")));
    adConfig.setAdShowAlways(cursor.getInt(cursor.getColumnIndexOrThrow("adShowAlways")) != 0);

    String arrTopPadding = cursor.getString(cursor.getColumnIndexOrThrow("ArrTopPadding"));
    adConfig.setArrTopPadding(arrTopPadding.split(SEPARATOR));

    String arrNexusIndex = cursor.getString(cursor.getColumnIndexOrThrow("ArrNexusIndex"));
    adConfig.setArrNexusIndex(arrNexusIndex.split(SEPARATOR));

    return adConfig;
  }

  /**
   * Walks categories whose idCompound lies between 2000 and 2999 in Orden order. Each is turned
   * into an IdCateg key of the form thousands digit, dot, remainder; for example, 2015 becomes
   * "2.15". All sections of each key are appended.
   */
  public List<Seccion> getProgramasRiel() {
    List<Seccion> secciones = new ArrayList<>();
    Cursor magazineCursor = null;

    try {
      magazineCursor = db.query("CategoriaSeccion", new String[]{"idCompound"}, "idCompound BETWEEN ? AND ?", new String[]{String.valueOf(2000), String.valueOf(2999)}, null, null, "Orden");
      while (magazineCursor.moveToNext()) {
        int idCompound = magazineCursor.getInt(0);
        secciones.addAll(getListSecciones(idCompound / 1000 + "." + idCompound % 1000));
      }
    } catch (Exception e) {
      Log.e(TAG, "getListCategoriaSeccion(): " + e.getMessage());
    } finally {
      if (magazineCursor != null) magazineCursor.close();
    }

    return secciones;
  }


  //SeccionLite
  public SeccionLite getSeccionLite(int idSeccion) {

    SeccionLite seccion = null;
    Cursor cursor = null;
    try {
      cursor = db.query("Seccion", COLS_SECCION_LITE, "Id = ? ", new String[]{String.valueOf(idSeccion)}, null, null, null);

      if (cursor.moveToNext()) {
        seccion = buildSeccionLite(cursor);
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "getSeccionesLite(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return seccion;
  }

  /**
   * Returns the light form of every section under one category key, ordered by Posicion. It
   * returns an empty list on a SQLException.
   */
  private List<SeccionLite> getSeccionesLiteByCateg(String idCateg) {
    List<SeccionLite> secciones = new ArrayList<>();

    try (Cursor cursor = db.query("Seccion", COLS_SECCION_LITE, "IdCateg = ? ", new String[]{idCateg}, null, null, "Posicion")) {


      while (cursor.moveToNext()) {
        secciones.add(buildSeccionLite(cursor));
      }
    } catch (SQLException e) {
      Log.e(TAG, "SQLException getting sections by categ: " + e.getMessage());
    }

    return secciones;
  }

  /**
   * Returns the id of the lowest-Posicion section in the category, limited to one row, or 0 when
   * there is none or the query fails.
   */
  private int getFirstIdSeccion(String idCateg) {
    int idSeccion = 0;
    Cursor cursor = null;
    try {
      String[] COLUMNS = {
              "Id",
      };

      cursor = db.query("Seccion", COLUMNS, "IdCateg = ? ", new String[]{idCateg}, null, null, "Posicion", "1");

      if (cursor.moveToNext()) {
        idSeccion = cursor.getInt(0);
      }

    } catch (Exception e) {
      Log.e(TAG, "getSeccionesLiteByCateg(String idCateg)");
    } finally {
      if (cursor != null) cursor.close();
    }

    return idSeccion;


  }

  /**
   * Type 1 maps to category 1, type 4 to 4, and any other value to 2. The range is category times
   * 1000 up to the next thousand minus 1; for example, type 4 searches 4000 to 4999. The first
   * category by Orden wins: its own id if it has a feed URL, otherwise the first section of its
   * "type.id" key. Returns 0 if nothing is found.
   */
  public int getFirstIdSeccion(int type) {
    int idCategoria = 0;
    if (type == 1) idCategoria = 1;
    else idCategoria = 2;

    if (type == 4) idCategoria = 4;

    int cselected = idCategoria * 1000;
    int cSelectedHigh = (idCategoria + 1) * 1000 - 1;

    int idSeccion = 0;
    Cursor cursor = null;

    try {
      cursor = db.query(
              "CategoriaSeccion",
              null,
              "idCompound BETWEEN ? AND ?",
              new String[]{String.valueOf(cselected), String.valueOf(cSelectedHigh)},
              null,
              null,
              "Orden",
              "1"
      );

      if (cursor.moveToNext()) {
        CategoriaSeccion categoria = buildCategoriaSeccion(cursor);

        idSeccion = !Utilities.isNullorEmpty(categoria.getFeedUrl()) ? categoria.getId() : getFirstIdSeccion(categoria.getType() + "." + categoria.getId());
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return idSeccion;
  }

  //para obtenerlas por categoria
  public List<SeccionLite> getSeccionesLite(int idCategoria, boolean removePortada, boolean withEI) {
    List<SeccionLite> secciones = new ArrayList<>();

    try (Cursor cursor = db.query("CategoriaSeccion", null,
            "idCompound BETWEEN ? AND ?",
            new String[]{String.valueOf(idCategoria * 1000), String.valueOf((idCategoria + 1) * 1000 - 1)},
            null, null, "Orden")) {
      while (cursor.moveToNext()) {
        CategoriaSeccion categoria = buildCategoriaSeccion(cursor);

        if (!Utilities.isNullorEmpty(categoria.getFeedUrl())) {
          SeccionLite ss = new SeccionLite();
          ss.setId(categoria.getId());
          ss.setName(categoria.getNombre());
          ss.setFeedUrl(categoria.getFeedUrl());
          secciones.add(ss);
        } else
          secciones.addAll(getSeccionesLiteByCateg(categoria.getType() + "." + categoria.getId()));
      }

      if (removePortada && secciones.size() > 0) secciones.remove(0);
      if (!withEI) { // quitar las secciones con ei
        List<SeccionLite> newlist = new ArrayList<>();
        for (int i = 0; i < secciones.size(); i++) {
          if (secciones.get(i).getFeedUrl().startsWith("gr://")) {
            newlist.add(secciones.get(i));
          }
        }
        secciones.removeAll(newlist);
      }
    } catch (SQLiteException e) {
      Log.e(TAG, "SQLE getting seccionesLite" + e.getMessage());
    }
    return secciones;
  }

  /**
   * Overwrites the four infostats and URL columns of the section. It returns true when at least
   * one row changed; an unknown id returns false and is logged as an error.
   */
  public boolean addIS3ValuesSeccion(int idSeccion, String seccionIS3IdMod, String is3idfp, String is3FechaPub, String urlCanonica) {
    ContentValues values = new ContentValues();
    values.put("is3idmod", seccionIS3IdMod);
    values.put("Is3idfp", is3idfp);
    values.put("Is3FechaPub", is3FechaPub);
    values.put("urlc", urlCanonica);

    int rows = db.update("Seccion", values, "Id = ?", new String[]{String.valueOf(idSeccion)});

    boolean isUpdated = (rows > 0);
    if (isUpdated)
      Log.i(TAG, "downloadSections() addIS3ValuesSeccion " + isUpdated + "::" + idSeccion + " " + seccionIS3IdMod + " " + is3idfp + " :: urlCanonica : " + urlCanonica);
    else
      Log.e(TAG, "downloadSections() ERROR addIS3ValuesSeccion! " + isUpdated + "::" + idSeccion + " " + seccionIS3IdMod + " " + is3idfp + " :: urlCanonica : " + urlCanonica);

    return isUpdated;
  }

  /**
   * Updates the header columns of the section. Header's background URL goes into HeaderUrl, and an
   * unknown id changes nothing without any report.
   */
  public void addHeaderValuesSeccion(int idSeccion, Header header) {
    ContentValues values = new ContentValues();
    values.put("HeaderUrl", header.getBkgUrl());
    values.put("Descripcion", header.getDescription());
    values.put("LogoUrl", header.getLogoUrl());
    db.update("Seccion", values, "Id = ?", new String[]{String.valueOf(idSeccion)});
  }

  //region Seccion
  public boolean saveSeccion(Seccion seccion) {
    boolean saved = false;

    try {
      ContentValues values = getSectionContent(seccion);
      int rows = db.update("Seccion", values, "Uid = ?", new String[]{String.valueOf(seccion.getUid())});
      saved = rows > 0;
      if (!saved) {
        saved = db.insert("Seccion", null, values) > 0;
      }
    } catch (IllegalStateException e) {
      Log.w(TAG, "saveSection(): Error: " + e.getMessage());
    }

    return saved;
  }
  //endregion

  public boolean saveSecciones(List<Seccion> secciones) {
    boolean saved = false;

    if (Utils.isNullorEmptyList(secciones)) return saved;

    try {
      db.beginTransaction();

      for (Seccion seccion : secciones) {
        ContentValues values = getSectionContent(seccion);
        saved = db.update("Seccion", values, "Uid = ?", new String[]{String.valueOf(seccion.getUid())}) > 0;
        if (!saved) {
          saved = db.insert("Seccion", null, values) > 0;
        }
      }

      db.setTransactionSuccessful();
      return true;
    } catch (IllegalStateException e) {
      Log.e(TAG, "saveSecciones(): Error: " + e.getMessage());
    } finally {
      db.endTransaction();
    }

    return saved;
  }

  /**
   * For each section, its articles and links are cleared with deleteArticles before its Seccion
   * row is removed, all in one transaction. A null list or any exception rolls everything back and
   * returns false.
   */
  public boolean deleteSections(List<Seccion> secciones) {
    boolean deleted = false;

    db.beginTransaction();
    try {
      for (Seccion seccion : secciones) {
        deleteArticles(seccion.getId());
        db.delete("Seccion", "Id = ?", new String[]{String.valueOf(seccion.getId())});
      }
      deleted = true;
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.w(TAG, "Ex removing sections" + e.getMessage());
    } finally {
      db.endTransaction();
    }

    return deleted;
  }

  /**
   * Returns the stored Timestamp, or 0 when the section is missing or the query fails.
   */
  public long getSeccionTimestamp(int seccionId) {
    Cursor cursor = null;
    long timestamp = 0;
    try {
      cursor = db.query("Seccion", new String[]{"Timestamp"}, "Id = ?", new String[]{String.valueOf(seccionId)}, null, null, null);
      if (cursor.moveToNext()) {
        timestamp = cursor.getLong(0);
      }
    } catch (Exception e) {
      Log.e(TAG, "getSeccionTimestamp(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return timestamp;
  }

  /**
   * Succeeds only when exactly one row changes. update returns 0 for an unknown id, which lands in
   * the error branch like any other count.
   */
  public boolean updateSeccionTimestamp(int seccionId, long timestamp) {
    boolean updated = false;
    int affectedRows = 0;
    ContentValues content = new ContentValues();
    content.put("Timestamp", timestamp);
    try {
      affectedRows = db.update("Seccion", content, "Id = ?", new String[]{String.valueOf(seccionId)});
      if (affectedRows == 1) {
        updated = true;
        Log.i(TAG, "updateSeccionTimestamp() new timestamp: " + timestamp + ", for idSeccion: " + seccionId);
      } else {
        Log.e(TAG, "updateSeccionTimestamp() " + (affectedRows == -1 ? "idSeccion not found" : "more than 1 row has been affected"));
      }
    } catch (SQLException e) {
      Log.w(TAG, "SQLE updating timestamp " + e.getMessage());
    }

    return updated;
  }
  //endregion

  //region category
  private ContentValues getCategoriaSeccionContent(CategoriaSeccion categoria) {
    ContentValues content = new ContentValues();
    content.put("idCompound", categoria.getIdComp());
    content.put("name", categoria.getNombre());
    content.put("feedUrl", categoria.getFeedUrl());
    content.put("Orden", categoria.getOrden());
    return content;
  }

  /**
   * Reads only idCompound, name and feedUrl, so Orden is used for sorting but never loaded into
   * the object.
   */
  private CategoriaSeccion buildCategoriaSeccion(Cursor cursor) {
    CategoriaSeccion categoria = new CategoriaSeccion();
    categoria.setIdComp(cursor.getInt(cursor.getColumnIndexOrThrow("idCompound")));
    categoria.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    categoria.setFeedUrl(cursor.getString(cursor.getColumnIndexOrThrow("feedUrl")));

    return categoria;
  }

  /**
   * Replaces the whole category table in one transaction. The old rows survive if a SQLException
   * interrupts the inserts, and an empty or null list changes nothing.
   */
  public boolean saveCategoriasSeccion(List<CategoriaSeccion> categorias) {
    boolean saved = false;
    if (Utils.isNullorEmptyList(categorias)) return saved;
    db.beginTransaction();
    try {
      db.delete("CategoriaSeccion", null, null);
      for (CategoriaSeccion categoria : categorias) {
        ContentValues values = getCategoriaSeccionContent(categoria);
        db.insert("CategoriaSeccion", null, values);
      }
      db.setTransactionSuccessful();
      saved = true;
    } catch (SQLException e) {
      Log.e(TAG, "saveCategoriasSeccion(): " + e.getMessage());
    } finally {
      db.endTransaction();
    }

    return saved;
  }

  /**
   * Returns all sections whose IdCateg equals the given key, in group and position order.
   */
  public List<Seccion> getListSecciones(String feedIdCateg) {
    List<Seccion> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, "IdCateg = ?", new String[]{feedIdCateg}, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {
        secciones.add(buildSection(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getListSecciones: " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }

  /**
   * Same as getListSecciones, but skips the section whose Id, read as text, equals idPortada. For
   * example, idPortada "10" drops the section with Id 10.
   */
  public List<Seccion> getListSeccionesMenu(String feedIdCateg, String idPortada) {
    List<Seccion> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("Seccion", null, "IdCateg = ?", new String[]{feedIdCateg}, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {
        // no agregar la de portada
        if (!cursor.getString(cursor.getColumnIndexOrThrow("Id")).equals(idPortada)) {
          secciones.add(buildSection(cursor));
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "getListSecciones: " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }

  /**
   * Light version of getListSeccionesMenu with the same text comparison against idPortada. Its
   * inline projection must cover every column buildSeccionLite reads.
   */
  private List<SeccionLite> getListSeccionesLite(String feedIdCateg, String idPortada) {
    List<SeccionLite> secciones = new ArrayList<>();
    Cursor cursor = null;

    try {
      String[] columnsSeccionLite = new String[]{
              "Id",
              "Nombre",
              "UrlFeed",
              "Descripcion",
              "BkgUrl",
              "HeaderUrl",
              "Tipop",
              "urlc",
              "TxtColor",
              "PreviewUrl",
              "ca"
      };

      cursor = db.query("Seccion", columnsSeccionLite, "IdCateg = ?", new String[]{feedIdCateg}, null, null, "IdGrupo, Posicion");
      while (cursor.moveToNext()) {

        if (!cursor.getString(cursor.getColumnIndexOrThrow("Id")).equals(idPortada))
          secciones.add(buildSeccionLite(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getListSeccionesLite(String idCateg, String idPortada):" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return secciones;
  }


  /**
   * The category range is type times 1000 to the next thousand minus 1. For type 1, every category
   * is kept and only the idPortada section is dropped inside each. For types 2 and 4, a whole
   * category whose id equals idPortada is dropped. Any other type returns an empty list.
   */
  public List<CategoriaSeccion> getListCategoriaSeccion(int type, int idPortada) {
    List<CategoriaSeccion> categorias = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("CategoriaSeccion", null, "idCompound BETWEEN ? AND ?", new String[]{String.valueOf(type * 1000), String.valueOf((type + 1) * 1000 - 1)}, null, null, "Orden");
      switch (type) {
        case 1:

          while (cursor.moveToNext()) {
            CategoriaSeccion categoria = buildCategoriaSeccion(cursor);
            categorias.add(categoria);
            categoria.setLstSecciones(getListSeccionesMenu(categoria.getType() + "." + categoria.getId(), String.valueOf(idPortada)));
          }
          break;
        case 2:
        case 4:
          while (cursor.moveToNext()) {
            CategoriaSeccion categoria = buildCategoriaSeccion(cursor);
            if (idPortada != categoria.getId()) {
              categorias.add(categoria);
              categoria.setLstSecciones(getListSecciones(categoria.getType() + "." + categoria.getId()));
            }
          }
          break;
        default:
          break;
      }

    } catch (Exception e) {
      Log.e(TAG, "getListCategoriaSeccion(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return categorias;
  }

  /**
   * Same branching as getListCategoriaSeccion(int, int), but builds the light section lists. An
   * unsupported type is logged and yields an empty list.
   */
  public List<CategoriaSeccion> getListCategoriaSeccionLite(int type, int idPortada) {
    List<CategoriaSeccion> categorias = new ArrayList<>();
    String idPortadaNews = String.valueOf(idPortada);

    try (Cursor cursor = db.query("CategoriaSeccion", null, "idCompound BETWEEN ? AND ?", new String[]{String.valueOf(type * 1000), String.valueOf((type + 1) * 1000 - 1)}, null, null, "Orden")) {

      switch (type) {
        case 1:
          while (cursor.moveToNext()) {
            CategoriaSeccion categoria = buildCategoriaSeccion(cursor);
            categorias.add(categoria);
            categoria.setLstSeccionesLite(getListSeccionesLite(categoria.getType() + "." + categoria.getId(), idPortadaNews));
          }
          break;

        case 2:
        case 4:
          while (cursor.moveToNext()) {
            CategoriaSeccion categoria = buildCategoriaSeccion(cursor);
            if (idPortada != categoria.getId()) {
              categorias.add(categoria);
              categoria.setLstSeccionesLite(getListSeccionesLite(categoria.getType() + "." + categoria.getId(), idPortadaNews));
            }
          }
          break;
        default:
          Log.w(TAG, "Wrong category getting SeccionLite " + idPortadaNews);
      }
    } catch (SQLiteException e) {
      Log.e(TAG, "getListCategoriaSeccionLite():" + e.getMessage());
    }

    return categorias;
  }

  /**
   * Loads every category in the type's thousand range, each with its full section list, in Orden
   * order.
   */
  public List<CategoriaSeccion> getListCategoriaSeccion(int type) {
    List<CategoriaSeccion> categorias = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("CategoriaSeccion", null, "idCompound BETWEEN ? AND ?", new String[]{String.valueOf(type * 1000), String.valueOf((type + 1) * 1000 - 1)}, null, null, "Orden");

      while (cursor.moveToNext()) {
        CategoriaSeccion categoria = buildCategoriaSeccion(cursor);
        categorias.add(categoria);
        categoria.setLstSecciones(getListSecciones(categoria.getType() + "." + categoria.getId()));
      }
    } catch (Exception e) {
      Log.e(TAG, "getListCategoriaSeccion(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return categorias;
  }

  /**
   * Returns every category row without section lists and without ordering.
   */
  public List<CategoriaSeccion> getListCategoriaSeccion() {
    List<CategoriaSeccion> categorias = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.query("CategoriaSeccion", null, null, null, null, null, null);
      while (cursor.moveToNext()) {
        categorias.add(buildCategoriaSeccion(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getListCategoriaSeccion(): " + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return categorias;
  }
  //endregion

  public List<ArticuloAudio> getAudios(int sectionId) {
    List<ArticuloAudio> audios = new ArrayList<>();

    Cursor cursor = null;
    try {
      String statement = "SELECT n.id, n.categoria, n.titulo, n.autor, n.contenido, n.imagen, n.mp3, n.mp3Tipowss, n.is3idfp, n.is3fechapub, n.urlc, n.siteIndex " +
              "FROM Noticias n LEFT JOIN NoticiasSeccion s ON n.id = s.newsId " +
              "WHERE s.sectionId = ? AND n.mp3 NOT NULL ORDER BY s.posDefault";
      cursor = db.rawQuery(statement, new String[]{String.valueOf(sectionId)});
      while (cursor.moveToNext()) {
        audios.add(buildAudio(cursor));
      }
    } catch (Exception e) {
      Log.e(TAG, "getAudios()  idSeccion:" + sectionId + "Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return audios;
  }

  /**
   * Counts NoticiasSeccion links for the section, or returns 0 on failure. The finally block
   * closes the cursor again after the explicit close.
   */
  public int getArticleCount(int sectionId) {
    int total = 0;
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT COUNT (*) AS total FROM NoticiasSeccion WHERE sectionId = ?", new String[]{String.valueOf(sectionId)});
      if (cursor.moveToNext()) {
        total = cursor.getInt(0);
      }
      cursor.close();
    } catch (Exception e) {
      Log.w(TAG, "getArticleCount() idSeccion:" + sectionId + "Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }
    return total;
  }

  /**
   * When the link's section equals the id stored in Config under "id_portada_tr", the article's
   * own category is returned; otherwise the section name is. Only the first matching row is used,
   * and newsId 0 returns "" without a query.
   */
  public String getSectionByNewsId(int newsId) {
    String seccionName = "";

    if (newsId == 0) return seccionName;

    Cursor cursor = null;
    try {
      String statement = "SELECT CASE\n" +
              "\tWHEN ns.sectionId = (SELECT value FROM Config WHERE name = \"id_portada_tr\") THEN n.categoria\n" +
              "\tELSE s.Nombre\n" +
              "END as Section\n" +
              "FROM Seccion s\n" +
              "JOIN NoticiasSeccion ns ON ns.sectionId = s.Id\n" +
              "JOIN Noticias n ON n.id = ns.newsId AND ns.newsId = ?";

      cursor = db.rawQuery(statement, new String[]{String.valueOf(newsId)});

      if (cursor.moveToNext()) {
        seccionName = cursor.getString(0);
      }

      cursor.close();
    } catch (Exception e) {
      Log.w(TAG, "getSectionByNewsId() seccionName:" + seccionName + "Error:" + e.getMessage());
    } finally {
      if (cursor != null) cursor.close();
    }

    return seccionName;
  }

  private boolean isSafeToDelete(String id, String productId) {
    return true;
  }
}
