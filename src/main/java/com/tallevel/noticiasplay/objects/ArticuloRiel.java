package com.tallevel.noticiasplay.objects;

import java.util.List;

/**
 * Riel (tipo 10): un carrusel de elementos hijos, o un widget cuando no trae hijos.
 */
public class ArticuloRiel extends ArticuloBase {

    private String cannonicalUrl;
    private List<ArticuloBase> childs;

    public String getCannonicalUrl() { return cannonicalUrl; }
    public void setCannonicalUrl(String v) { cannonicalUrl = v; }
    public List<ArticuloBase> getChilds() { return childs; }
    public void setChilds(List<ArticuloBase> v) { childs = v; }
}
