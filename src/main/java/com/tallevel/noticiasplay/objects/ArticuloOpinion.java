package com.tallevel.noticiasplay.objects;

/**
 * Columna de opinion (tipo 8); feedUrl lleva a las demas columnas del autor.
 */
public class ArticuloOpinion extends ArticuloBase {

    private String feedUrl;
    private String origen;

    public String getFeedUrl() { return feedUrl; }
    public void setFeedUrl(String v) { feedUrl = v; }
    public String getOrigen() { return origen; }
    public void setOrigen(String v) { origen = v; }
}
