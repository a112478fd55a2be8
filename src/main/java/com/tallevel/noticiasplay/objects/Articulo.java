/*
 * Extends the base feed element with two lists: social-network includes and related notes. Both
 * start null and are stored as given, so callers must handle a missing list.
 */
package com.tallevel.noticiasplay.objects;

import java.util.List;

/**
 * Nota (tipo 1) con sus includes de redes sociales y notas relacionadas.
 */
public class Articulo extends ArticuloBase {

    private List<IncludeRS> lstIncludeRS;
    private List<ArticuloRel> articulosRelacionadosList;

    public List<IncludeRS> getLstIncludeRS() { return lstIncludeRS; }
    public void setLstIncludeRS(List<IncludeRS> v) { lstIncludeRS = v; }
    public List<ArticuloRel> getArticulosRelacionadosList() { return articulosRelacionadosList; }
    public void setArticulosRelacionadosList(List<ArticuloRel> v) { articulosRelacionadosList = v; }
}
