/*
 * Builds named hub styles. Their properties are created on demand, and each style is registered in
 * one static map so that a style made later can copy them from a parent by name. A parent must be
 * made with getStyle before its children, because the copy happens once, at creation; later edits
 * to the parent do not reach the children. The String setters of Property turn feed text into ints
 * and read the static plaza color when they run, so setPlazaColor must be called first.
 */
package com.tallevel.noticiasplay.objects;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Estilo de los hubs de portada: propiedades por nombre (title, summary...). Un estilo hereda
 * una copia de las propiedades de su padre, si ese padre ya se creo con getStyle.
 */
public class Style {

    /**
     * Shared by every caller and keyed by name. A second getStyle with the same name replaces the
     * entry, while styles already built keep their own copies.
     */
    private static final Map<String, Style> known = new HashMap<>();
    private static int plazaColor;

    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private int layout;
    private int id;
    private int group;

    private Style(String name) {
        this.name = name;
    }

    /**
     * Sin nombre no hay estilo (null).
     */
    public static Style getStyle(String parent, String name) {
        if (name == null || name.isEmpty()) return null;
        Style style = new Style(name);
        // A null parent, or a parent name that is not registered, gives a style with no properties
        // rather than an error.
        Style p = parent != null ? known.get(parent) : null;
        if (p != null) {
            for (Property prop : p.properties.values()) {
                // copy gives each child its own Property objects, so setting a child's color
                // leaves the parent's unchanged.
                style.properties.put(prop.name, prop.copy());
            }
        }
        // Registering after the copy lets name equal parent: the new style copies the old one and
        // then takes its place.
        known.put(name, style);
        return style;
    }

    /**
     * El color que toma una propiedad cuyo color es "plaza".
     */
    public static void setPlazaColor(int color) {
        plazaColor = color;
    }

    public Property getProperty(String name) {
        Property p = properties.get(name);
        // A missing name is created with every value at 0 or false and stored, so reading a
        // property also adds it to getProperties, in insertion order.
        if (p == null) {
            p = new Property(name);
            properties.put(name, p);
        }
        return p;
    }

    public String getName() { return name; }
    public Map<String, Property> getProperties() { return properties; }
    public int getLayout() { return layout; }
    public void setLayout(int v) { layout = v; }
    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getGroup() { return group; }
    public void setGroup(int v) { group = v; }

    /**
     * Los valores llegan del XML como texto y se guardan como enteros; bold y always son "1".
     */
    public static class Property {
        private final String name;
        private int color, bgColor, size, maring, radius, scale;
        private boolean bold, always;

        Property(String name) {
            this.name = name;
        }

        private Property copy() {
            Property p = new Property(name);
            p.color = color; p.bgColor = bgColor; p.size = size; p.maring = maring;
            p.radius = radius; p.scale = scale; p.bold = bold; p.always = always;
            return p;
        }

        private static int toColor(String v) {
            // "plaza" matches in any case. Any other text goes to Color.parseColor, which throws
            // IllegalArgumentException for text it does not recognize.
            return "plaza".equalsIgnoreCase(v) ? plazaColor : Color.parseColor(v);
        }

        private static int toInt(String v) {
            try {
                // Whitespace is trimmed first, so " 12 " gives 12; text that is not an integer,
                // such as "12px", gives 0.
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getName() { return name; }
        public int getColor() { return color; }
        public void setColor(int v) { color = v; }
        public void setColor(String v) { color = toColor(v); }
        public int getBgColor() { return bgColor; }
        public void setBgColor(int v) { bgColor = v; }
        public void setBgColor(String v) { bgColor = toColor(v); }
        public int getSize() { return size; }
        public void setSize(int v) { size = v; }
        public int getMaring() { return maring; }
        public void setMaring(int v) { maring = v; }
        public void setMaring(String v) { maring = toInt(v); }
        public int getRadius() { return radius; }
        public void setRadius(int v) { radius = v; }
        public void setRadius(String v) { radius = toInt(v); }
        public int getScale() { return scale; }
        public void setScale(int v) { scale = v; }
        public void setScale(String v) { scale = toInt(v); }
        public boolean isBold() { return bold; }
        public void setBold(int v) { bold = v == 1; }
        public void setBold(String v) { bold = "1".equals(v); }
        public boolean isAlways() { return always; }
        public void setAlways(int v) { always = v == 1; }
        public void setAlways(String v) { always = "1".equals(v); }
    }
}
