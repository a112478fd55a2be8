package com.tallevel.noticiasplay.section_selector.domain

/** Una seccion que el usuario puede elegir como filtro (SeccionesDialog). */
data class SelectableSection(val sectionId: String, val sectionName: String, var isSelected: Boolean = false) {
    // SearchFragment los lee como id y name.
    val id: String get() = sectionId
    val name: String get() = sectionName
}
