/*
 * Plain serializable holder for one printed-edition section: the parser side fills it through
 * setters, and readers get the same values back through getters, with no checks or conversion
 * except in the flag setters. Each flag setter that takes a String turns only the exact text "1"
 * into true, so "0", "true" or null all give false. The page list starts empty and is handed out
 * as the live list, so callers that add pages change this section.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Seccion de la edicion impresa con sus paginas. idPublicacion: 0 hoy, 1 semanal, 2 mensual.
 * Las banderas llegan del XML como texto, donde "1" es verdadero.
 */
public class ImpresaSeccion implements Serializable {

    private String id;
    private String nombre;
    private String fechaPublicacion;
    private String urlCanonica;
    private String urlImgPortada;
    private int posicion;
    private int idPublicacion;
    private int browsingBehaviorToShow;
    private float aspect;
    private boolean libre;
    private boolean libreReg;
    private boolean cortar;
    private boolean paginasUnidas;
    /**
     * getNexusIds returns this same array, so changing its entries changes the section.
     */
    private String[] nexusIds;
    /**
     * Starts as an empty ArrayList, so getPaginas returns a list rather than null until setPaginas
     * replaces it. Serializing the section also needs every ImpresaPagina in the list to be
     * Serializable.
     */
    private List<ImpresaPagina> paginas = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getNombre() { return nombre; }
    public void setNombre(String v) { nombre = v; }
    public String getFechaPublicacion() { return fechaPublicacion; }
    public void setFechaPublicacion(String v) { fechaPublicacion = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getUrlImgPortada() { return urlImgPortada; }
    public void setUrlImgPortada(String v) { urlImgPortada = v; }
    /** La miniatura de la seccion es su portada. */
    public String getThumbnailUrl() { return urlImgPortada; }
    public int getPosicion() { return posicion; }
    public void setPosicion(int v) { posicion = v; }
    public int getIdPublicacion() { return idPublicacion; }
    public void setIdPublicacion(int v) { idPublicacion = v; }
    public int getBrowsingBehaviorToShow() { return browsingBehaviorToShow; }
    public void setBrowsingBehaviorToShow(int v) { browsingBehaviorToShow = v; }
    public float getAspect() { return aspect; }
    public void setAspect(float v) { aspect = v; }
    public boolean isLibre() { return libre; }
    public void setLibre(boolean v) { libre = v; }
    /**
     * Calling "1".equals(v) instead of v.equals("1") keeps a null argument from throwing; null
     * gives false.
     */
    public void setLibre(String v) { libre = "1".equals(v); }
    public boolean isLibreReg() { return libreReg; }
    /**
     * libreReg has only this text setter, so it can only be set from "1" or other text.
     */
    public void setLibreReg(String v) { libreReg = "1".equals(v); }
    public boolean isCortar() { return cortar; }
    public void setCortar(boolean v) { cortar = v; }
    public void setCortar(String v) { cortar = "1".equals(v); }
    public boolean isPaginasUnidas() { return paginasUnidas; }
    public void setPaginasUnidas(boolean v) { paginasUnidas = v; }
    public void setPaginasUnidas(String v) { paginasUnidas = "1".equals(v); }
    public String[] getNexusIds() { return nexusIds; }
    public void setNexusIds(String[] v) { nexusIds = v; }
    public List<ImpresaPagina> getPaginas() { return paginas; }
    public void setPaginas(List<ImpresaPagina> v) { paginas = v; }
}
