/*
 * Holds SearchFragment's state across configuration changes: the chosen date range in two forms,
 * the selected section ids and names, suggestion data, the current section and page, and the last
 * Busqueda. It has no constructor arguments, so the default ViewModelProvider factory can build
 * it.
 */
package com.tallevel.noticiasplay.viewmodels;

import androidx.lifecycle.ViewModel;

import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.Busqueda;

import java.util.List;

/**
 * Keeps SearchFragment's filters, suggestions and last result across configuration changes.
 */
public class SearchFragmentViewModel extends ViewModel {
    /**
     * This has only a getter, so it stays false; fechaIniUi, fechaFinUi and seccionNombres
     * likewise have no setter and stay null.
     */
    private boolean busquedaConfig;
    private String fechaInicial;
    private String fechaFinal;
    private String fechaIniUi;
    private String fechaFinUi;
    private String seccionIds;
    private String seccionNombres;
    private boolean mostrarSugerencias;
    private List<ArticuloBase> sugerenciasModulo;
    /**
     * Both indexes start at zero until they are set.
     */
    private int seccionActual;
    private int paginaActual;
    /**
     * Null until the fragment stores a result with setBusqueda.
     */
    private Busqueda busqueda;

    /**
     * Getters and setters only copy references, so a list passed to setSugerenciasModulo is shared
     * rather than copied.
     */
    public boolean getBusquedaConfig() { return busquedaConfig; }
    public String getFechaInicial() { return fechaInicial; }
    public void setFechaInicial(String fechaInicial) { this.fechaInicial = fechaInicial; }
    public String getFechaFinal() { return fechaFinal; }
    public void setFechaFinal(String fechaFinal) { this.fechaFinal = fechaFinal; }
    public String getFechaIniUi() { return fechaIniUi; }
    public String getFechaFinUi() { return fechaFinUi; }
    public String getSeccionIds() { return seccionIds; }
    public void setSeccionIds(String seccionIds) { this.seccionIds = seccionIds; }
    public String getSeccionNombres() { return seccionNombres; }
    public boolean getMostrarSugerencias() { return mostrarSugerencias; }
    public void setMostrarSugerencias(boolean mostrarSugerencias) { this.mostrarSugerencias = mostrarSugerencias; }
    public List<ArticuloBase> getSugerenciasModulo() { return sugerenciasModulo; }
    public void setSugerenciasModulo(List<ArticuloBase> sugerenciasModulo) { this.sugerenciasModulo = sugerenciasModulo; }
    public int getSeccionActual() { return seccionActual; }
    public void setSeccionActual(int seccionActual) { this.seccionActual = seccionActual; }
    public int getPaginaActual() { return paginaActual; }
    public void setPaginaActual(int paginaActual) { this.paginaActual = paginaActual; }
    public Busqueda getBusqueda() { return busqueda; }
    public void setBusqueda(Busqueda busqueda) { this.busqueda = busqueda; }
}
