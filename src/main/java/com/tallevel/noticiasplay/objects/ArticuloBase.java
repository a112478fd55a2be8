/*
 * Holds the data shared by every feed element, plus static helpers that create and sift its
 * subclasses. createArticle maps a numeric tipo to a new, empty subclass and stamps that tipo on
 * it, so a parser can create the object first and fill the shared setters afterwards.
 * filterArticles and saveToFav decide by runtime class, not by the tipo field. Free-access flags
 * are stored as ints and read through isLibre, isLibreReg and canRequestTrial, which compare them
 * against 1.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base de todos los elementos de un feed. El tipo decide la subclase (ver createArticle).
 */
public class ArticuloBase implements Serializable {

    private int id;
    private int idProducto;
    /**
     * createArticle sets this to the same value it used to pick the subclass. Galeria's
     * constructor also sets it to 3.
     */
    private int tipo;
    /**
     * Int flag: only the exact value 1 counts as free in isLibre. Any other value, 0 included,
     * makes canRequestTrial true.
     */
    private int libre;
    /**
     * Same encoding as libre, read by isLibreReg: only 1 is true.
     */
    private int libreReg;
    private int totalFotogalerias;
    private int totalVideos;
    private int cxSiteIndex;
    private int idPlaza;
    private int tipoElemento;
    private String titulo;
    private String resumen;
    private String categoria;
    private String fechaPub;
    private String imagenUrl;
    /**
     * This field is also read and written through is3idfp and set3idfp, so both accessor pairs
     * share one value; infostatsFechapub works the same way with is3fechapub.
     */
    private String infostatsIdfp;
    private String infostatsFechapub;
    private String tipowss;
    private String urlCanonica;
    private String tipoFormato;
    private String it;
    private String totalComentarios;
    private String tituloDetalle;
    private String widgetId;
    private String autor;
    private String fechaHora;
    private String ciudad;
    private String texto;
    private String mp3Url;
    private String mp3SharePath;
    private String urlArticulo;
    private List<MediaElement> prime;
    /**
     * GrVideo and HubInfo both implement Serializable, so these fields can travel with the element
     * when it is serialized.
     */
    private GrVideo grVideo;
    private HubInfo hubInfo;
    /**
     * A nested element of the same base type. Serializing the outer element also serializes this
     * one and anything it nests in turn.
     */
    private ArticuloBase articulo;

    /**
     * 1 nota, 2 video, 3 galeria, 4 audio, 5 anuncio, 6 encabezado, 7 web, 8 opinion,
     * 10 riel, 101 personalizado. Otro tipo da null.
     */
    public static ArticuloBase createArticle(int tipo) {
        ArticuloBase a;
        // Example: createArticle(8) returns an ArticuloOpinion whose getTipo() is 8.
        // createArticle(9) returns null because 9 has no case, so callers must check the result
        // before using it.
        switch (tipo) {
            case 1: a = new Articulo(); break;
            case 2: a = new ArticuloVideo(); break;
            case 3: a = new Galeria(); break;
            case 4: a = new ArticuloAudio(); break;
            case 5: a = new Anuncio(); break;
            case 6: a = new ArticuloHeader(); break;
            case 7: a = new ArticuloWeb(); break;
            case 8: a = new ArticuloOpinion(); break;
            case 10: a = new ArticuloRiel(); break;
            case 101: a = new ArticuloPersonalize(); break;
            default: return null;
        }
        // The tipo is stamped after construction, so the returned object always reports the code
        // it was created from. For 3 this repeats what Galeria's constructor already set.
        a.setTipo(tipo);
        return a;
    }

    /**
     * Solo las notas y columnas se abren en el detalle: el resto de la lista se descarta.
     */
    public static List<ArticuloBase> filterArticles(List<? extends ArticuloBase> lst) {
        // Always returns a new list, empty for null or empty input, so callers can iterate without
        // a null check. Kept elements stay in their original order.
        List<ArticuloBase> res = new ArrayList<>();
        if (lst != null) {
            for (ArticuloBase a : lst) {
                // The check is by class. ArticuloRel, ArticuloParcial and the other subclasses
                // extend ArticuloBase directly, so they are dropped even when they carry a full
                // note. A null entry fails instanceof and is dropped too.
                if (a instanceof Articulo || a instanceof ArticuloOpinion) res.add(a);
            }
        }
        return res;
    }

    /**
     * Los tipos que FavoritosDAO sabe guardar y reconstruir.
     */
    public boolean saveToFav() {
        // ArticuloRel counts here although filterArticles drops it. Audio, ad, header, rail,
        // personalised and partial elements return false.
        return this instanceof Articulo || this instanceof ArticuloOpinion || this instanceof ArticuloVideo
                || this instanceof Galeria || this instanceof ArticuloWeb || this instanceof ArticuloRel;
    }

    /**
     * Only exactly 1 means free. For example, libre 2 gives false here and true in
     * canRequestTrial.
     */
    public boolean isLibre() { return libre == 1; }
    public boolean isLibreReg() { return libreReg == 1; }
    /** Un elemento que no es libre puede abrirse con la prueba del lector registrado (CloseBehavior.requestTrial). */
    public boolean canRequestTrial() { return libre != 1; }
    /**
     * Plain getter under an is prefix; it returns the same field as getInfostatsIdfp.
     */
    public String is3idfp() { return infostatsIdfp; }
    public void set3idfp(String v) { infostatsIdfp = v; }
    public String is3fechapub() { return infostatsFechapub; }
    public void set3fechapub(String v) { infostatsFechapub = v; }

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getIdProducto() { return idProducto; }
    public void setIdProducto(int v) { idProducto = v; }
    public int getTipo() { return tipo; }
    public void setTipo(int v) { tipo = v; }
    public int getLibre() { return libre; }
    public void setLibre(int v) { libre = v; }
    public int getLibreReg() { return libreReg; }
    public void setLibreReg(int v) { libreReg = v; }
    public int getTotalFotogalerias() { return totalFotogalerias; }
    public void setTotalFotogalerias(int v) { totalFotogalerias = v; }
    public int getTotalVideos() { return totalVideos; }
    public void setTotalVideos(int v) { totalVideos = v; }
    public int getCxSiteIndex() { return cxSiteIndex; }
    public void setCxSiteIndex(int v) { cxSiteIndex = v; }
    public int getIdPlaza() { return idPlaza; }
    public void setIdPlaza(int v) { idPlaza = v; }
    public int getTipoElemento() { return tipoElemento; }
    public void setTipoElemento(int v) { tipoElemento = v; }
    public String getTitulo() { return titulo; }
    public void setTitulo(String v) { titulo = v; }
    public String getResumen() { return resumen; }
    public void setResumen(String v) { resumen = v; }
    public String getCategoria() { return categoria; }
    public void setCategoria(String v) { categoria = v; }
    public String getFechaPub() { return fechaPub; }
    public void setFechaPub(String v) { fechaPub = v; }
    public String getImagenUrl() { return imagenUrl; }
    public void setImagenUrl(String v) { imagenUrl = v; }
    public String getInfostatsIdfp() { return infostatsIdfp; }
    public void setInfostatsIdfp(String v) { infostatsIdfp = v; }
    public String getInfostatsFechapub() { return infostatsFechapub; }
    public void setInfostatsFechapub(String v) { infostatsFechapub = v; }
    public String getTipowss() { return tipowss; }
    public void setTipowss(String v) { tipowss = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getTipoFormato() { return tipoFormato; }
    public void setTipoFormato(String v) { tipoFormato = v; }
    public String getIt() { return it; }
    public void setIt(String v) { it = v; }
    public String getTotalComentarios() { return totalComentarios; }
    public void setTotalComentarios(String v) { totalComentarios = v; }
    public String getTituloDetalle() { return tituloDetalle; }
    public void setTituloDetalle(String v) { tituloDetalle = v; }
    public String getWidgetId() { return widgetId; }
    public void setWidgetId(String v) { widgetId = v; }
    public String getAutor() { return autor; }
    public void setAutor(String v) { autor = v; }
    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String v) { fechaHora = v; }
    public String getCiudad() { return ciudad; }
    public void setCiudad(String v) { ciudad = v; }
    public String getTexto() { return texto; }
    public void setTexto(String v) { texto = v; }
    public String getMp3Url() { return mp3Url; }
    public void setMp3Url(String v) { mp3Url = v; }
    public String getMp3SharePath() { return mp3SharePath; }
    public void setMp3SharePath(String v) { mp3SharePath = v; }
    public String getUrlArticulo() { return urlArticulo; }
    public void setUrlArticulo(String v) { urlArticulo = v; }
    public List<MediaElement> getPrime() { return prime; }
    public void setPrime(List<MediaElement> v) { prime = v; }
    public GrVideo getGrVideo() { return grVideo; }
    public void setGrVideo(GrVideo v) { grVideo = v; }
    public HubInfo getHubInfo() { return hubInfo; }
    public void setHubInfo(HubInfo v) { hubInfo = v; }
    public ArticuloBase getArticulo() { return articulo; }
    public void setArticulo(ArticuloBase v) { articulo = v; }
}
