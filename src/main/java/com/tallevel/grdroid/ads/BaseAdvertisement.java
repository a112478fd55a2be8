package com.tallevel.grdroid.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Vista de un anuncio: se inserta ella misma (getView) y lleva el tamano en dp que pide su
 * contenido.
 */
public abstract class BaseAdvertisement extends FrameLayout {

    private int htmlWidth;
    private int htmlHeight;

    public BaseAdvertisement(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public ViewParent getViewParent() {
        return getParent();
    }

    public int getHtmlWidth() {
        return htmlWidth;
    }

    public int getHtmlHeight() {
        return htmlHeight;
    }

    protected void setHtmlSize(int width, int height) {
        htmlWidth = width;
        htmlHeight = height;
    }

    /** Tamano en px del contenido del anuncio. */
    public abstract void setDimens(int width, int height);
}
