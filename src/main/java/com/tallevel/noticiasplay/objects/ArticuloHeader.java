/*
 * Adds a header image URL and a logo URL to the base element; both start null and are stored
 * unchecked.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Encabezado dentro del feed (tipo 6).
 */
public class ArticuloHeader extends ArticuloBase {

    private String headerUrl;
    private String logoUrl;

    public String getHeaderUrl() { return headerUrl; }
    public void setHeaderUrl(String v) { headerUrl = v; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String v) { logoUrl = v; }
}
