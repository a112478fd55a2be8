/*
 * Holds one page of search results with its paging totals. It is tied at construction to a module
 * type that cannot change later. resultados starts as an empty list, so a fresh page reads as
 * empty rather than null until setResultados replaces it.
 */
package com.tallevel.noticiasplay.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Una pagina (base 0) de resultados de busqueda del modulo tipo.
 */
public class Busqueda implements Serializable {

    private final int tipo;
    private int pagina;
    private int maximoDePaginas;
    private int totalDeResultados;
    private List<BusquedaResultados> resultados = new ArrayList<>();

    public Busqueda(int tipo) {
        this.tipo = tipo;
    }

    public int getTipo() { return tipo; }
    public int getPagina() { return pagina; }
    public void setPagina(int v) { pagina = v; }
    public int getMaximoDePaginas() { return maximoDePaginas; }
    public void setMaximoDePaginas(int v) { maximoDePaginas = v; }
    public int getTotalDeResultados() { return totalDeResultados; }
    public void setTotalDeResultados(int v) { totalDeResultados = v; }
    public List<BusquedaResultados> getResultados() { return resultados; }
    /**
     * Replaces the list by reference; passing null makes getResultados return null.
     */
    public void setResultados(List<BusquedaResultados> v) { resultados = v; }
}
