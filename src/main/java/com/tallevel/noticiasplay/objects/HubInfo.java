/*
 * Records where and how one element sits on the hub: a content type, a base position, positions
 * and sizes for layouts A to D, a style id and name, three colours, and three width-height pairs.
 * setAllPos and setAllSizes fill several fields at once. After that, the single setters can still
 * override one layout.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Lugar y estilo de un elemento en la portada (hub): posicion y tamano para cada acomodo A-D.
 */
public class HubInfo implements Serializable {

    private int contentType;
    /**
     * pos is the base position. setAllPos writes it together with the four layout positions, while
     * setAllSizes has no base size to match.
     */
    private int pos, posA, posB, posC, posD;
    private int sizeA, sizeB, sizeC, sizeD;
    private int styleId;
    private String styleName;
    private String color;
    private String borderColor;
    private String textColor;
    /**
     * The three Size objects are created once, are final and have no setter, so they are never
     * null. Callers change them in place through the setters on the returned object.
     */
    private final Size compactSize = new Size();
    private final Size regularSize = new Size();
    private final Size bigSize = new Size();

    public static class Size implements Serializable {
        private int width;
        private int height;

        public int getWidth() { return width; }
        public void setWidth(int v) { width = v; }
        public int getHeight() { return height; }
        public void setHeight(int v) { height = v; }
    }

    /**
     * Example: setAllPos(4) makes pos and posA to posD all 4; a later setPosC(7) changes only
     * posC.
     */
    public void setAllPos(int v) { pos = posA = posB = posC = posD = v; }
    /**
     * Only the four layout sizes change; the width and height in the Size objects are separate and
     * stay untouched.
     */
    public void setAllSizes(int v) { sizeA = sizeB = sizeC = sizeD = v; }

    public Size getCompactSize() { return compactSize; }
    public Size getRegularSize() { return regularSize; }
    public Size getBigSize() { return bigSize; }
    public int getContentType() { return contentType; }
    public void setContentType(int v) { contentType = v; }
    public int getPos() { return pos; }
    public void setPos(int v) { pos = v; }
    public int getPosA() { return posA; }
    public void setPosA(int v) { posA = v; }
    public int getPosB() { return posB; }
    public void setPosB(int v) { posB = v; }
    public int getPosC() { return posC; }
    public void setPosC(int v) { posC = v; }
    public int getPosD() { return posD; }
    public void setPosD(int v) { posD = v; }
    public int getSizeA() { return sizeA; }
    public void setSizeA(int v) { sizeA = v; }
    public int getSizeB() { return sizeB; }
    public void setSizeB(int v) { sizeB = v; }
    public int getSizeC() { return sizeC; }
    public void setSizeC(int v) { sizeC = v; }
    public int getSizeD() { return sizeD; }
    public void setSizeD(int v) { sizeD = v; }
    public int getStyleId() { return styleId; }
    public void setStyleId(int v) { styleId = v; }
    public String getStyleName() { return styleName; }
    public void setStyleName(String v) { styleName = v; }
    public String getColor() { return color; }
    public void setColor(String v) { color = v; }
    public String getBorderColor() { return borderColor; }
    public void setBorderColor(String v) { borderColor = v; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String v) { textColor = v; }
}
