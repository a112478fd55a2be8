/*
 * Holds one section of a category as serializable fields that are set one by one, plus a derived
 * integer key. getUid joins idCateg and id into one text and hashes it with calculateUid, so the
 * key changes whenever either field changes and must be read after both are set. The other members
 * only store and return values; getVisible and getlibre return the two boolean flags.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Seccion de una categoria. Una misma seccion puede estar en varias categorias, por eso su
 * llave en la base es uid (categoria + id) y no id.
 */
public class Seccion implements Serializable {

    private int id;
    private int tipoPortada;
    private int grcIdSubc;
    private int idOpinion;
    private int buscador;
    private int posicion;
    private int media;
    private int idGrupo;
    private int tipoP;
    private int ca;
    private long timestamp;
    private boolean visible;
    private boolean libre;
    /**
     * idCateg is text while id is an int; both go into getUid.
     */
    private String idCateg;
    private String infostatsIdfp;
    private String infostatsFechapub;
    private String nombre;
    private String nombreEi;
    private String feedUrl;
    private String checkSum;
    private String txtColor;
    private String bkgUrl;
    private String description;
    private String headerUrl;
    private String logoUrl;
    private String urlCanonica;
    private String is3IdMod;
    private String previewUrl;

    /**
     * Entero positivo derivado del texto; el mismo texto da siempre el mismo valor.
     */
    public static int calculateUid(String s) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so the result is in 0..2147483647: a
        // hashCode of -1 becomes 2147483647, and a positive one is kept. Different texts can still
        // give the same value, and a null s throws NullPointerException.
        return s.hashCode() & Integer.MAX_VALUE;
    }

    public int getUid() {
        // Example: idCateg "5" and id 12 give "5|12", whose hashCode 1699656 is already positive;
        // the same id in category "7" gives "7|12" and 1759238. The "|" keeps "1|23" apart from
        // "12|3". A null idCateg is joined as the text "null".
        return calculateUid(idCateg + "|" + id);
    }

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getTipoPortada() { return tipoPortada; }
    public void setTipoPortada(int v) { tipoPortada = v; }
    public int getGrcIdSubc() { return grcIdSubc; }
    public void setGrcIdSubc(int v) { grcIdSubc = v; }
    public int getIdOpinion() { return idOpinion; }
    public void setIdOpinion(int v) { idOpinion = v; }
    public int getBuscador() { return buscador; }
    public void setBuscador(int v) { buscador = v; }
    public int getPosicion() { return posicion; }
    public void setPosicion(int v) { posicion = v; }
    public int getMedia() { return media; }
    public void setMedia(int v) { media = v; }
    public int getIdGrupo() { return idGrupo; }
    public void setIdGrupo(int v) { idGrupo = v; }
    public int getTipoP() { return tipoP; }
    public void setTipoP(int v) { tipoP = v; }
    public int getCa() { return ca; }
    public void setCa(int v) { ca = v; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long v) { timestamp = v; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public boolean getlibre() { return libre; }
    public void setLibre(boolean v) { libre = v; }
    public String getIdCateg() { return idCateg; }
    public void setIdCateg(String v) { idCateg = v; }
    public String getInfostatsIdfp() { return infostatsIdfp; }
    public void setInfostatsIdfp(String v) { infostatsIdfp = v; }
    public String getInfostatsFechapub() { return infostatsFechapub; }
    public void setInfostatsFechapub(String v) { infostatsFechapub = v; }
    public String getNombre() { return nombre; }
    public void setNombre(String v) { nombre = v; }
    public String getNombreEi() { return nombreEi; }
    public void setNombreEi(String v) { nombreEi = v; }
    public String getFeedUrl() { return feedUrl; }
    public void setFeedUrl(String v) { feedUrl = v; }
    public String getCheckSum() { return checkSum; }
    public void setCheckSum(String v) { checkSum = v; }
    public String getTxtColor() { return txtColor; }
    public void setTxtColor(String v) { txtColor = v; }
    public String getBkgUrl() { return bkgUrl; }
    public void setBkgUrl(String v) { bkgUrl = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getHeaderUrl() { return headerUrl; }
    public void setHeaderUrl(String v) { headerUrl = v; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String v) { logoUrl = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public String getIS3IdMod() { return is3IdMod; }
    public void setIS3IdMod(String v) { is3IdMod = v; }
    public String getPreviewUrl() { return previewUrl; }
    public void setPreviewUrl(String v) { previewUrl = v; }
}
