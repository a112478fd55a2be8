/*
 * Describes a section category: name, feed URL, order, cover type, and two section lists, full and
 * lite. Its id and type can be set one by one or through a single composite number. Both routes
 * write the same two fields, so the last write wins.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;
import java.util.List;

/**
 * Categoria de secciones. En la base se guarda solo idComp = type * 1000 + id, y de ahi se
 * recuperan type e id.
 */
public class CategoriaSeccion implements Serializable {

    private int id;
    private int type;
    private int orden;
    private int tipoPortada;
    private String nombre;
    private String feedUrl;
    private List<Seccion> lstSecciones;
    private List<SeccionLite> lstSeccionesLite;

    public CategoriaSeccion() {
    }

    public CategoriaSeccion(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Example: type 2 and id 15 give 2015. The number decodes back to the same pair only while id
     * stays between 0 and 999. With id 1500 and type 2 the result is 3500, which setIdComp reads
     * as type 3, id 500.
     */
    public int getIdComp() { return type * 1000 + id; }

    /**
     * Integer division and remainder split the number: 2015 becomes type 2 and id 15, overwriting
     * both fields.
     */
    public void setIdComp(int v) {
        type = v / 1000;
        id = v % 1000;
    }

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getType() { return type; }
    public void setType(int v) { type = v; }
    public int getOrden() { return orden; }
    public void setOrden(int v) { orden = v; }
    public int getTipoPortada() { return tipoPortada; }
    public void setTipoPortada(int v) { tipoPortada = v; }
    public String getNombre() { return nombre; }
    public void setNombre(String v) { nombre = v; }
    public String getFeedUrl() { return feedUrl; }
    public void setFeedUrl(String v) { feedUrl = v; }
    public List<Seccion> getLstSecciones() { return lstSecciones; }
    public void setLstSecciones(List<Seccion> v) { lstSecciones = v; }
    public List<SeccionLite> getLstSeccionesLite() { return lstSeccionesLite; }
    public void setLstSeccionesLite(List<SeccionLite> v) { lstSeccionesLite = v; }

    /**
     * Las categorias de la edicion impresa (MenuSeccionesImpresaDAO.getMenu) llevan sus secciones
     * en lstSeccionesLite.
     */
    public List<SeccionLite> getSeccionesEdicionImpresa() { return lstSeccionesLite; }
}
