package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Codigo embebido (red social) dentro del texto de una nota, en la posicion index.
 */
public class IncludeRS implements Serializable {

    private int index;
    private String html;
    private String dominio;

    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    public String getHtml() { return html; }
    public void setHtml(String v) { html = v; }
    public String getDominio() { return dominio; }
    public void setDominio(String v) { dominio = v; }
}
