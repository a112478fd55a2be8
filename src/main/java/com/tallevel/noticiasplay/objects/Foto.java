/*
 * Photo media element with a tipowss string and a folio. Its constructor always passes 8 to
 * MediaElement, so every instance starts with that type.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Foto (mediaType 8) de una nota o galeria.
 */
public class Foto extends MediaElement {

    private String tipowss;
    private String ftVidFolio;

    public Foto() {
        super(8);
    }

    public String getTipowss() { return tipowss; }
    public void setTipowss(String v) { tipowss = v; }
    public String getFtVidFolio() { return ftVidFolio; }
    public void setFtVidFolio(String v) { ftVidFolio = v; }
}
