/*
 * Adds one clickUrl string to the base element, stored unchecked.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Liga web (tipo 7).
 */
public class ArticuloWeb extends ArticuloBase {

    private String clickUrl;

    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String v) { clickUrl = v; }
}
