/*
 * Plain data for a section feed's header: name, canonical URL, background and logo image URLs, and
 * description. Every field starts null, and each setter stores its value unchecked. Unlike the
 * feed element classes, this class is not Serializable.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Encabezado de un feed de seccion.
 */
public class Header {

    private String name;
    private String urlCanonica;
    private String bkgUrl;
    private String logoUrl;
    private String description;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getBkgUrl() { return bkgUrl; }
    public void setBkgUrl(String v) { bkgUrl = v; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String v) { logoUrl = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
}
