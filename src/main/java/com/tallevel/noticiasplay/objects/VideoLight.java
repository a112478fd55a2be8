/*
 * Describes one video attached to a note and gives it to the player through the MediaVideo
 * interface. The parser fills the fields through setters, and the interface methods map them: the
 * media URL comes from videoUrl, the image from the inherited imageUrl, the share path from
 * sharePath, and the program name and ids from the attached GrVideo. Without a GrVideo, the
 * program and channel values are null and disableNewsLetter returns true.
 */
package com.tallevel.noticiasplay.objects;

import com.tallevel.grdroid.media.MediaVideo;

/**
 * Video (mediaType 2) de una nota; es tambien lo que abre el reproductor.
 */
public class VideoLight extends MediaElement implements MediaVideo {

    private int idVideo;
    private int tipoVideo;
    private int cxSiteIndex;
    /**
     * libre and libreReg hold the raw ints from the feed; isLibre treats only 1 as true.
     */
    private int libre;
    private int libreReg;
    private String infostatsIdfp;
    private String infostatsFechapub;
    private String titulo;
    private String resumen;
    private String videoUrl;
    private String providerIdVideo;
    private String discoverUrl;
    private String sharePath;
    private String urlCanonica;
    private GrVideo grVideo;

    public VideoLight() {
        // Fixing the type at 2 matches MediaElement.create, which returns a VideoLight for
        // mediaType 2.
        super(2);
    }

    /**
     * La categoria de un video es el nombre de su programa.
     */
    public String getCategoria() { return grVideo != null ? grVideo.getNombre() : null; }

    public int getIdVideo() { return idVideo; }
    public void setIdVideo(int v) { idVideo = v; }
    public int getTipoVideo() { return tipoVideo; }
    public void setTipoVideo(int v) { tipoVideo = v; }
    public int getCxSiteIndex() { return cxSiteIndex; }
    public void setCxSiteIndex(int v) { cxSiteIndex = v; }
    public void setLibre(int v) { libre = v; }
    public void setLibreReg(int v) { libreReg = v; }
    public String getInfostatsIdfp() { return infostatsIdfp; }
    public void setInfostatsIdfp(String v) { infostatsIdfp = v; }
    public String getInfostatsFechapub() { return infostatsFechapub; }
    public void setInfostatsFechapub(String v) { infostatsFechapub = v; }
    public String getTitulo() { return titulo; }
    public void setTitulo(String v) { titulo = v; }
    public String getResumen() { return resumen; }
    public void setResumen(String v) { resumen = v; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String v) { videoUrl = v; }
    public String getProviderIdVideo() { return providerIdVideo; }
    public void setProviderIdVideo(String v) { providerIdVideo = v; }
    public String getDiscoverUrl() { return discoverUrl; }
    public void setDiscoverUrl(String v) { discoverUrl = v; }
    public String getSharePath() { return sharePath; }
    public void setSharePath(String v) { sharePath = v; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String v) { urlCanonica = v; }
    public GrVideo getGrVideo() { return grVideo; }
    public void setGrVideo(GrVideo v) { grVideo = v; }

    // MediaVideo
    /** A note's video has no page of its own: the share service gives it for getTipowss. */
    @Override public String getUrlCompartir() { return null; }
    @Override public String getUrlVideo() { return videoUrl; }
    /**
     * The image is the one stored on the MediaElement base, which the parser fills from "imagen".
     */
    @Override public String getUrlImagen() { return getImageUrl(); }
    @Override public String getUrlDiscover() { return discoverUrl; }
    @Override public String getTipowss() { return sharePath; }
    @Override public String is3idfp() { return infostatsIdfp; }
    @Override public String is3fechapub() { return infostatsFechapub; }
    /**
     * The program name comes through getCategoria, so it is the GrVideo nombre or null.
     */
    @Override public String getPrograma() { return getCategoria(); }
    /**
     * The int id is turned into text, so a program built without an idPrograma gives "0" rather
     * than null; getIdCanal works the same way.
     */
    @Override public String getIdPrograma() { return grVideo != null ? String.valueOf(grVideo.getIdPrograma()) : null; }
    @Override public String getCanal() { return null; }
    @Override public String getIdCanal() { return grVideo != null ? String.valueOf(grVideo.getIdCanal()) : null; }
    @Override public int getLibreReg() { return libreReg; }
    /**
     * Any value other than 1, such as 0 or 2, counts as not free.
     */
    @Override public boolean isLibre() { return libre == 1; }
    /**
     * Newsletters are disabled exactly when no program is attached.
     */
    @Override public boolean disableNewsLetter() { return grVideo == null; }
}
