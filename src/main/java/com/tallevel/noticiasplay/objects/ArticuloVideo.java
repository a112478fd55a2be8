/*
 * Video element that adds player data to the base: URLs, provider id, recommendation id and video
 * type. fill copies separately stored video data into it. getVideo builds a fresh VideoLight for
 * the player from both its own fields and inherited ones.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Video (tipo 2). getVideo arma el VideoLight que abre el reproductor.
 */
public class ArticuloVideo extends ArticuloBase {

    private String videoUrl;
    private String discoverUrl;
    private String providerIdVideo;
    private String recommendationId;
    private int tipoVideo;

    /**
     * Copia los datos propios del video guardados aparte (tabla Videos); null no cambia nada.
     */
    public void fill(VideoLight v) {
        if (v == null) return;
        // Fields are overwritten even when the source holds null. recommendationId is never
        // touched. grVideo is replaced only when the source has one, so an existing grVideo
        // survives a source without it.
        videoUrl = v.getVideoUrl();
        discoverUrl = v.getDiscoverUrl();
        providerIdVideo = v.getProviderIdVideo();
        tipoVideo = v.getTipoVideo();
        if (v.getGrVideo() != null) setGrVideo(v.getGrVideo());
    }

    public VideoLight getVideo() {
        // A new VideoLight is built on each call. Its id comes from getId and its share path from
        // tipowss; recommendationId and the mp3 fields are not passed on.
        VideoLight v = new VideoLight();
        v.setIdVideo(getId());
        v.setTipoVideo(tipoVideo);
        v.setTitulo(getTitulo());
        v.setResumen(getResumen());
        v.setImageUrl(getImagenUrl());
        v.setVideoUrl(videoUrl);
        v.setProviderIdVideo(providerIdVideo);
        v.setDiscoverUrl(discoverUrl);
        v.setSharePath(getTipowss());
        v.setInfostatsIdfp(getInfostatsIdfp());
        v.setInfostatsFechapub(getInfostatsFechapub());
        v.setIt(getIt());
        v.setUrlCanonica(getUrlCanonica());
        v.setCxSiteIndex(getCxSiteIndex());
        v.setGrVideo(getGrVideo());
        v.setLibre(getLibre());
        v.setLibreReg(getLibreReg());
        return v;
    }

    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String v) { videoUrl = v; }
    public String getDiscoverUrl() { return discoverUrl; }
    public void setDiscoverUrl(String v) { discoverUrl = v; }
    public String getProviderIdVideo() { return providerIdVideo; }
    public void setProviderIdVideo(String v) { providerIdVideo = v; }
    public String getRecommendationId() { return recommendationId; }
    public void setRecommendationId(String v) { recommendationId = v; }
    public int getTipoVideo() { return tipoVideo; }
    public void setTipoVideo(int v) { tipoVideo = v; }
}
