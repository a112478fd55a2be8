package com.tallevel.noticiasplay.objects;

/**
 * Anuncio dentro del feed (tipo 5); promo indica un anuncio de la casa.
 */
public class Anuncio extends ArticuloBase {

    private String url;
    private boolean promo;

    public String getUrl() { return url; }
    public void setUrl(String v) { url = v; }
    public boolean isPromo() { return promo; }
    public void setPromo(boolean v) { promo = v; }
}
