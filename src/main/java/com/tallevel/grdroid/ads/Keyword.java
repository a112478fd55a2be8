package com.tallevel.grdroid.ads;

/**
 * Entrada del catalogo Nexus: una palabra clave y los ids de los placements que le tocan, con su
 * tipo de nodo y si es skin. Las de porDefecto se usan cuando ninguna palabra pedida esta.
 */
public class Keyword {

    protected String keyword;
    protected String tipo;
    protected int skin;
    protected String[] placements = new String[0];
    protected boolean porDefecto;
}
