/*
 * Serializable holder for a video's program id, program category id, channel id, feed URL and
 * name. The three-argument constructor fills only program, category and feed URL. It leaves
 * idCanal at 0 and nombre null until they are set.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;

/**
 * Programa y canal al que pertenece un video.
 */
public class GrVideo implements Serializable {

    private int idPrograma;
    private int idCategoriaPrograma;
    private int idCanal;
    private String feedUrl;
    private String nombre;

    public GrVideo() {
    }

    public GrVideo(int idPrograma, int idCategoriaPrograma, String feedUrl) {
        this.idPrograma = idPrograma;
        this.idCategoriaPrograma = idCategoriaPrograma;
        this.feedUrl = feedUrl;
    }

    public int getIdPrograma() { return idPrograma; }
    public void setIdPrograma(int v) { idPrograma = v; }
    public int getIdCategoriaPrograma() { return idCategoriaPrograma; }
    public void setIdCategoriaPrograma(int v) { idCategoriaPrograma = v; }
    public int getIdCanal() { return idCanal; }
    public void setIdCanal(int v) { idCanal = v; }
    public String getFeedUrl() { return feedUrl; }
    public void setFeedUrl(String v) { feedUrl = v; }
    public String getNombre() { return nombre; }
    public void setNombre(String v) { nombre = v; }
}
