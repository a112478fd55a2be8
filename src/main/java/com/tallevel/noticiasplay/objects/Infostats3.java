package com.tallevel.noticiasplay.objects;

/**
 * Datos de estadisticas (InfoStats) de un feed: modulo, id y fecha de publicacion.
 */
public class Infostats3 {

    private String idMod;
    private String idFp;
    private String fechaPub;

    public String getIdMod() { return idMod; }
    public void setIdMod(String v) { idMod = v; }
    public String getIdFp() { return idFp; }
    public void setIdFp(String v) { idFp = v; }
    public String getFechaPub() { return fechaPub; }
    public void setFechaPub(String v) { fechaPub = v; }
}
