/*
 * A mutable record of one custom alert: a fixed id, search criterion, on/off flag, days value,
 * start and end date-time strings, and a list of section ids. PushFragment shows the criterion and
 * flag, and flips the flag when the alert's checkbox changes.
 */
package com.tallevel.noticiasplay.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerta por criterio de busqueda en ciertas secciones, dias y fechas.
 */
public class AlertaPersonalizada {

    /**
     * Fixed at construction; only the constructor sets it.
     */
    private final int idAlerta;
    private int dias;
    private String startDateTime;
    private String endDateTime;
    private String criterioBusqueda;
    private boolean habilitado;
    /**
     * Created once per object; addSeccion appends to it and keeps duplicates.
     */
    private final List<String> lstSecciones = new ArrayList<>();

    public AlertaPersonalizada(int idAlerta) {
        this.idAlerta = idAlerta;
    }

    public void addSeccion(String idSeccion) {
        lstSecciones.add(idSeccion);
    }

    public int getIdAlerta() { return idAlerta; }
    public int getDias() { return dias; }
    public void setDias(int v) { dias = v; }
    public String getStartDateTime() { return startDateTime; }
    public void setStartDateTime(String v) { startDateTime = v; }
    public String getEndDateTime() { return endDateTime; }
    public void setEndDateTime(String v) { endDateTime = v; }
    public String getCriterioBusqueda() { return criterioBusqueda; }
    public void setCriterioBusqueda(String v) { criterioBusqueda = v; }
    public boolean isHabilitado() { return habilitado; }
    public void setHabilitado(boolean v) { habilitado = v; }
    /**
     * Returns the object's own list, so changes made through it change this alert.
     */
    public List<String> getLstSecciones() { return lstSecciones; }
}
