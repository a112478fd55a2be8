/*
 * Loads the printed-edition section categories for the fragment's edition date and puts them into
 * the left menu.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.utilities.Utils

fun EdicionImpresaFragment.loadCategoriasSeccionEI() {
    with(Utils.getDataManager(activity)) {
        val listCategoriaSeccionEI = getListCategoriaSeccionEI(fechaEdicion, EdicionImpresaFragment.isToday())
        // The !! throws if the data manager returns null.
        LeftMenu.swapData(listCategoriaSeccionEI!!.toList(), 2, activity)
    }
}
