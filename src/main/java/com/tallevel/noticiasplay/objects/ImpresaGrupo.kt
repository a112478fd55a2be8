package com.tallevel.noticiasplay.objects

/**
 * Grupo de ediciones impresas; la primera edicion del primer grupo es la de hoy.
 */
class ImpresaGrupo : Cloneable {
    var issues: MutableList<Issue>? = null

    class Issue {
        var fecha: String? = null
        var issueUrl: String? = null
    }

    /**
     * Copia tambien la lista, para quitar ediciones de la copia sin tocar el original.
     */
    public override fun clone(): ImpresaGrupo = ImpresaGrupo().also { it.issues = issues?.toMutableList() }
}
