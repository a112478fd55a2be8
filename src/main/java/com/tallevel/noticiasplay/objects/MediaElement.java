package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Elemento multimedia de una nota (prime): 8 foto, 2 video.
 */
public class MediaElement implements Serializable {

    private final int mediaType;
    private String imageUrl;
    private String pie;
    private String it;

    protected MediaElement(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Un tipo desconocido da un elemento sin datos propios, que conserva su tipo.
     */
    public static MediaElement create(int mediaType) {
        if (mediaType == 8) return new Foto();
        if (mediaType == 2) return new VideoLight();
        return new MediaElement(mediaType);
    }

    public int getMediaType() { return mediaType; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String v) { imageUrl = v; }
    public String getPie() { return pie; }
    public void setPie(String v) { pie = v; }
    public String getIt() { return it; }
    public void setIt(String v) { it = v; }
}
