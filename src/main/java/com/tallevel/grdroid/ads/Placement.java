package com.tallevel.grdroid.ads;

/**
 * Espacio de un anuncio: id (el placement de la red Nexus), tamano en dp y margen superior.
 */
public class Placement {

    protected String id;
    protected int width;
    protected int height;
    protected int topPadding;

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTopPadding() {
        return topPadding;
    }
}
