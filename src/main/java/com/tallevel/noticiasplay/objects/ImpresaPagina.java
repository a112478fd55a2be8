/*
 * Serializable record of one printed-edition page. It holds the section id, page number, article
 * count and free flag, plus thumbnail, large image, PDF and interactive URLs, stats ids, and the
 * page's notes and multimedia lists. getUrl is another way to read thumbUrlGde, so both return the
 * same value. The page number and free flag can each be set from an int or boolean, or from text
 * as it arrives from the source.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;
import java.util.List;

/**
 * Pagina de la edicion impresa: imagenes, PDF, notas y multimedia.
 */
public class ImpresaPagina implements Serializable {

    private String idSeccion;
    private int numPag;
    private int cantArticulos;
    private boolean libre;
    private String thumbUrl;
    private String thumbUrlGde;
    private String urlPDF;
    private String urlInteractiva;
    private String tipoWss;
    private String urlCanonica;
    private String infostatsFechapub;
    private String infostatsIdfp;
    private List<ImpresaArticulo> articulos;
    private List<ImpresaMedia> multimedia;

    /**
     * La imagen de la pagina, la que se guarda en la base.
     */
    public String getUrl() { return thumbUrlGde; }

    public String getIdSeccion() { return idSeccion; }
    public void setIdSeccion(String v) { idSeccion = v; }
    public int getNumPag() { return numPag; }
    public void setNumPag(int v) { numPag = v; }
    /**
     * Text is trimmed before parsing: " 12 " gives 12, while "12a" or "" gives 0 through the
     * catch. A null argument throws NullPointerException from trim, which this catch does not
     * cover.
     */
    public void setNumPag(String v) {
        try {
            numPag = Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            numPag = 0;
        }
    }
    public int getCantArticulos() { return cantArticulos; }
    public void setCantArticulos(int v) { cantArticulos = v; }
    public boolean isLibre() { return libre; }
    public void setLibre(boolean v) { libre = v; }
    /**
     * Only the exact text "1" makes the page free. null or any other text sets the flag to false,
     * overwriting an earlier true.
     */
    public void setLibre(String v) { libre = "1".equals(v); }
    public String getThumbUrl() { return thumbUrl; }
    public void setThumbUrl(String v) { thumbUrl = v; }
    public String getThumbUrlGde() { return thumbUrlGde; }
    public void setThumbUrlGde(String v) { thumbUrlGde = v; }
    public String getUrlPDF() { return urlPDF; }
    public void setUrlPDF(String v) { urlPDF = v; }
    public String getUrlInteractiva() { return urlInteractiva; }
    public void setUrlInteractiva(String v) { urlInteractiva = v; }
    public String getTipoWss() { return tipoWss; }
    public void setTipoWss(String v) { tipoWss = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getInfostatsFechapub() { return infostatsFechapub; }
    public void setInfostatsFechapub(String v) { infostatsFechapub = v; }
    public String getInfostatsIdfp() { return infostatsIdfp; }
    public void setInfostatsIdfp(String v) { infostatsIdfp = v; }
    public List<ImpresaArticulo> getArticulos() { return articulos; }
    public void setArticulos(List<ImpresaArticulo> v) { articulos = v; }
    public List<ImpresaMedia> getMultimedia() { return multimedia; }
    public void setMultimedia(List<ImpresaMedia> v) { multimedia = v; }
}
