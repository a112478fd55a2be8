/*
 * Serializable, lighter view of a section with only an id, display fields and a feed URL, set and
 * read through plain accessors. It has no category and no derived key, so two SeccionLite objects
 * with the same id cannot be told apart by category the way Seccion.getUid tells sections apart.
 * No setter checks or converts its value; every field starts as 0 or null.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Datos de una seccion para menus y paginadores.
 */
public class SeccionLite implements Serializable {

    private int id;
    /**
     * tipop and ca are kept as raw ints with no range check.
     */
    private int tipop;
    private int ca;
    private String name;
    private String thumbnail;
    private String description;
    private String headerBkgUrl;
    private String headerIconUrl;
    private String urlCanonica;
    private String textColor;
    private String feedUrl;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getTipop() { return tipop; }
    public void setTipop(int v) { tipop = v; }
    public int getCa() { return ca; }
    public void setCa(int v) { ca = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String v) { thumbnail = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getHeaderBkgUrl() { return headerBkgUrl; }
    public void setHeaderBkgUrl(String v) { headerBkgUrl = v; }
    public String getHeaderIconUrl() { return headerIconUrl; }
    public void setHeaderIconUrl(String v) { headerIconUrl = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String v) { textColor = v; }
    public String getFeedUrl() { return feedUrl; }
    public void setFeedUrl(String v) { feedUrl = v; }
}
