/*
 * Parcelable value object for one video. It is filled from a MediaVideo, by setters, or from a
 * Parcel, and travels in Intents and Bundles through CREATOR. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them. tipoVideo decides how the video is
 * opened, and equality uses only the id, the video URL and the provider id.
 */
package com.tallevel.grdroid.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The video BaseMediaActivity plays: a copy of a MediaVideo, or an item of the discover list.
 */
public class Video implements Parcelable {
    private String titulo;
    private String resumen;
    private String urlCompartir;
    private String urlVideo;
    private String urlCanonica;
    /**
     * Stays MediaVideo.TYPE_UNDEFINED until a MediaVideo, a Parcel or setTipoVideo gives a type.
     */
    private int tipoVideo = MediaVideo.TYPE_UNDEFINED;
    /**
     * An int that is 0 when never set; it is part of equals and hashCode.
     */
    private int idVideo;
    private String urlImagen;
    /**
     * NewspaperVideoPlayer shows this as the newsletter text.
     */
    private String programa;
    /**
     * NewspaperVideoPlayer offers a newsletter only when this is neither null nor empty.
     */
    private String idPrograma;
    private String idCanal;
    /**
     * Parcelled as the int 1 or 0, like disableNewsLetter.
     */
    private boolean libre;
    private String urlDiscover;
    private boolean disableNewsLetter;
    private String tipowss;
    private String is3idfp;
    private String is3fechapub;
    private String providerIdVideo;
    private int cxSiteIndex;
    /**
     * Not taken from a MediaVideo; it is set only through its setter or read from a Parcel.
     */
    private String errorDescription;

    public Video() {
    }

    /**
     * Copies every field except errorDescription, which stays null.
     */
    public Video(MediaVideo mv) {
        titulo = mv.getTitulo();
        resumen = mv.getResumen();
        urlCompartir = mv.getUrlCompartir();
        urlVideo = mv.getUrlVideo();
        urlCanonica = mv.getUrlCanonica();
        tipoVideo = mv.getTipoVideo();
        idVideo = mv.getIdVideo();
        urlImagen = mv.getUrlImagen();
        programa = mv.getPrograma();
        idPrograma = mv.getIdPrograma();
        idCanal = mv.getIdCanal();
        libre = mv.isLibre();
        urlDiscover = mv.getUrlDiscover();
        disableNewsLetter = mv.disableNewsLetter();
        tipowss = mv.getTipowss();
        is3idfp = mv.is3idfp();
        is3fechapub = mv.is3fechapub();
        providerIdVideo = mv.getProviderIdVideo();
        cxSiteIndex = mv.getCxSiteIndex();
    }

    /**
     * Reads each field at the position writeToParcel wrote it. A new field must take the same
     * position in both methods, or every later field is read into the wrong one. Booleans come
     * back true only for 1.
     */
    protected Video(Parcel in) {
        titulo = in.readString();
        resumen = in.readString();
        urlCompartir = in.readString();
        urlVideo = in.readString();
        urlCanonica = in.readString();
        tipoVideo = in.readInt();
        idVideo = in.readInt();
        urlImagen = in.readString();
        programa = in.readString();
        idPrograma = in.readString();
        idCanal = in.readString();
        libre = in.readInt() == 1;
        urlDiscover = in.readString();
        disableNewsLetter = in.readInt() == 1;
        tipowss = in.readString();
        is3idfp = in.readString();
        is3fechapub = in.readString();
        providerIdVideo = in.readString();
        cxSiteIndex = in.readInt();
        errorDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titulo);
        dest.writeString(resumen);
        dest.writeString(urlCompartir);
        dest.writeString(urlVideo);
        dest.writeString(urlCanonica);
        dest.writeInt(tipoVideo);
        dest.writeInt(idVideo);
        dest.writeString(urlImagen);
        dest.writeString(programa);
        dest.writeString(idPrograma);
        dest.writeString(idCanal);
        dest.writeInt(libre ? 1 : 0);
        dest.writeString(urlDiscover);
        dest.writeInt(disableNewsLetter ? 1 : 0);
        dest.writeString(tipowss);
        dest.writeString(is3idfp);
        dest.writeString(is3fechapub);
        dest.writeString(providerIdVideo);
        dest.writeInt(cxSiteIndex);
        dest.writeString(errorDescription);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android uses this to rebuild Videos from a Parcel, such as one in Intent extras.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /** Opened by the YouTube app (or the browser) instead of a player here. */
    public boolean isYoutubeIntent() {
        return tipoVideo == MediaVideo.TYPE_YOUTUBE_INTENT;
    }

    /** Opened in WebviewActivity instead of a player here. */
    public boolean getOpenWeb() {
        return tipoVideo == MediaVideo.TYPE_WEB;
    }

    /** Same video: same id, URL and provider id. */
    @Override
    public boolean equals(Object o) {
        // Two Videos with the same idVideo, urlVideo and providerIdVideo are equal even when their
        // titles or types differ. Objects.equals makes two null fields match.
        if (this == o) return true;
        // instanceof also accepts subclasses of Video.
        if (!(o instanceof Video)) return false;
        Video v = (Video) o;
        return idVideo == v.idVideo && Objects.equals(urlVideo, v.urlVideo)
                && Objects.equals(providerIdVideo, v.providerIdVideo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal Videos get equal hashes in HashMaps and
        // HashSets.
        return Objects.hash(idVideo, urlVideo, providerIdVideo);
    }

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }
    public String getResumen() { return resumen; }
    public void setResumen(String resumen) { this.resumen = resumen; }
    public String getUrlCompartir() { return urlCompartir; }
    public void setUrlCompartir(String urlCompartir) { this.urlCompartir = urlCompartir; }
    public String getUrlVideo() { return urlVideo; }
    public void setUrlVideo(String urlVideo) { this.urlVideo = urlVideo; }
    public String getUrlCanonica() { return urlCanonica; }
    public void setUrlCanonica(String urlCanonica) { this.urlCanonica = urlCanonica; }
    public int getTipoVideo() { return tipoVideo; }
    public void setTipoVideo(int tipoVideo) { this.tipoVideo = tipoVideo; }
    public int getIdVideo() { return idVideo; }
    public void setIdVideo(int idVideo) { this.idVideo = idVideo; }
    public String getUrlImagen() { return urlImagen; }
    public void setUrlImagen(String urlImagen) { this.urlImagen = urlImagen; }
    public String getPrograma() { return programa; }
    public void setPrograma(String programa) { this.programa = programa; }
    public String getIdPrograma() { return idPrograma; }
    public void setIdPrograma(String idPrograma) { this.idPrograma = idPrograma; }
    public String getIdCanal() { return idCanal; }
    public void setIdCanal(String idCanal) { this.idCanal = idCanal; }
    public boolean isLibre() { return libre; }
    public void setLibre(boolean libre) { this.libre = libre; }
    public String getUrlDiscover() { return urlDiscover; }
    public void setUrlDiscover(String urlDiscover) { this.urlDiscover = urlDiscover; }
    /**
     * Has no setter; only the MediaVideo copy or a Parcel sets it.
     */
    public boolean disableNewsLetter() { return disableNewsLetter; }
    public String getTipowss() { return tipowss; }
    public void setTipowss(String tipowss) { this.tipowss = tipowss; }
    public String getIs3idfp() { return is3idfp; }
    public void setIs3idfp(String is3idfp) { this.is3idfp = is3idfp; }
    public String getIs3fechapub() { return is3fechapub; }
    public void setIs3fechapub(String is3fechapub) { this.is3fechapub = is3fechapub; }
    public String getProviderIdVideo() { return providerIdVideo; }
    public void setProviderIdVideo(String providerIdVideo) { this.providerIdVideo = providerIdVideo; }
    /**
     * Has no setter; only a MediaVideo or a Parcel sets it.
     */
    public int getCxSiteIndex() { return cxSiteIndex; }
    public String getErrorDescription() { return errorDescription; }
    public void setErrorDescription(String errorDescription) { this.errorDescription = errorDescription; }
}
