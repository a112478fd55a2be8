/*
 * Serializable record of one note on a printed-edition page: section and page ids, text fields,
 * image URLs, stats ids and a free flag. The ids mix types: idPagina is an int, while idSeccion
 * and idArticulo are strings stored as given.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Nota de una pagina de la edicion impresa.
 */
public class ImpresaArticulo implements Serializable {

    private String idSeccion;
    private int idPagina;
    private String idArticulo;
    private String titulo;
    private String autor;
    private String balazo;
    private String fechaHora;
    private String contenido;
    private String tipoWss;
    private String imgUrl;
    private String thumbnailUrl;
    private String infostatsIdfp;
    private String infostatsFechapub;
    /**
     * Starts false. There is no boolean setter, so it changes only through setLibre(String).
     */
    private boolean libre;

    public String getIdSeccion() { return idSeccion; }
    public void setIdSeccion(String v) { idSeccion = v; }
    public int getIdPagina() { return idPagina; }
    public void setIdPagina(int v) { idPagina = v; }
    public String getIdArticulo() { return idArticulo; }
    public void setIdArticulo(String v) { idArticulo = v; }
    public String getTitulo() { return titulo; }
    public void setTitulo(String v) { titulo = v; }
    public String getAutor() { return autor; }
    public void setAutor(String v) { autor = v; }
    public String getBalazo() { return balazo; }
    public void setBalazo(String v) { balazo = v; }
    public String getFechaHora() { return fechaHora; }
    public void setFechaHora(String v) { fechaHora = v; }
    public String getContenido() { return contenido; }
    public void setContenido(String v) { contenido = v; }
    public String getTipoWss() { return tipoWss; }
    public void setTipoWss(String v) { tipoWss = v; }
    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String v) { imgUrl = v; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String v) { thumbnailUrl = v; }
    public String getInfostatsIdfp() { return infostatsIdfp; }
    public void setInfostatsIdfp(String v) { infostatsIdfp = v; }
    public String getInfostatsFechapub() { return infostatsFechapub; }
    public void setInfostatsFechapub(String v) { infostatsFechapub = v; }
    /**
     * Reads the flag decoded by setLibre(String). Only the exact text "1" gives true; null, "0",
     * "true" or " 1" give false. Calling equals on the literal keeps a null argument from
     * throwing.
     */
    public boolean isLibre() { return libre; }

    /**
     * "1" es libre; la base guarda "1" o NULL.
     */
    public void setLibre(String v) { libre = "1".equals(v); }
}
