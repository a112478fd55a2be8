package com.tallevel.noticiasplay.objects;

/**
 * Nota relacionada de un Articulo; articulo guarda la nota completa una vez descargada.
 */
public class ArticuloRel extends ArticuloBase {

    private String horaPub;

    public String getUrlNota() { return getUrlArticulo(); }
    public String getHoraPub() { return horaPub; }
    public void setHoraPub(String v) { horaPub = v; }
}
