/*
 * Single-column variant of PortadaAdapter. Every view type gets a plain item_nota row with no size
 * changes, so ordering, binding and overscroll all come from the base class.
 */
package com.tallevel.noticiasplay.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.objects.PlecaCineguia

/**
 * A section front in one column.
 */
class PortadaListAdapter(
    inflater: LayoutInflater,
    nightMode: Boolean,
    idPortada: Int,
    plecas: List<PlecaCineguia>?,
    personalizeApi: PersonalizeApi?,
    infoStatsPersonalize: InfoStatsPersonalize?
) : PortadaAdapter<NotaViewHolder>(inflater, nightMode, idPortada, plecas, personalizeApi, infoStatsPersonalize) {

    /**
     * viewType is ignored here.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int) = NotaViewHolder.create(inflater, parent)
}
