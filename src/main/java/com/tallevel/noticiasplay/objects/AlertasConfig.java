/*
 * Carries the device alert settings: a day count, start and end times, text flags for alerts and
 * breaking news, and the list of custom alerts. isTimeValid is the only logic here, and it depends
 * on both time fields together.
 */
package com.tallevel.noticiasplay.objects;

import java.util.List;

/**
 * Configuracion de alertas del dispositivo que devuelve el servicio de notificaciones.
 */
public class AlertasConfig {

    private String idPlaza;
    private int dias;
    private String startTime;
    private String endTime;
    /**
     * Kept as text rather than a boolean and returned exactly as it was set.
     */
    private String alertasEnabled;
    private String breakingNews;
    private List<AlertaPersonalizada> lstAlertasPersonalizadas;

    /**
     * El periodo solo se puede reenviar cuando trae hora inicial y final.
     */
    public boolean isTimeValid() {
        // A whitespace-only time such as " " still passes, since only null and emptiness are
        // checked. A null or "" start or end time makes the result false.
        return startTime != null && !startTime.isEmpty() && endTime != null && !endTime.isEmpty();
    }

    public void setIdPlaza(String v) { idPlaza = v; }
    public int getDias() { return dias; }
    public void setDias(int v) { dias = v; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String v) { startTime = v; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String v) { endTime = v; }
    public String getAlertasEnabled() { return alertasEnabled; }
    public void setAlertasEnabled(String v) { alertasEnabled = v; }
    public void setBreakingNews(String v) { breakingNews = v; }
    public List<AlertaPersonalizada> getLstAlertasPersonalizadas() { return lstAlertasPersonalizadas; }
    public void setLstAlertasPersonalizadas(List<AlertaPersonalizada> v) { lstAlertasPersonalizadas = v; }
}
