/*
 * Builds the poll list in code and rebuilds all of it whenever the view model's sondeo list
 * changes. Choosing a radio answer sends the vote at once, and the list reloaded after the vote
 * replaces the old views. Loading starts only for a fresh dialog or when the view model has no
 * data yet, so a recreated dialog reuses the list it already has.
 */
package com.tallevel.noticiasplay.sondeos.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.tallevel.noticiasplay.sondeos.presentation.Sondeo
import com.tallevel.noticiasplay.sondeos.presentation.SondeosDialogoViewModel

/**
 * Los sondeos vigentes: en los no votados se elige una respuesta; en los votados se ven los
 * porcentajes. El sondeo preseleccionado (idSondeo de una notificacion) va primero.
 */
class SondeosDialogo : DialogFragment() {

    private val viewModel: SondeosDialogoViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // These padding values are raw pixels, not dp.
        val lista = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        val preselect = arguments?.getString(KEY_PRESELECT)
        viewModel.sondeo.observe(viewLifecycleOwner) { sondeos ->
            lista.removeAllViews()
            if (sondeos.isNullOrEmpty()) {
                lista.addView(TextView(ctx).apply { text = "No hay sondeos disponibles" })
                return@observe
            }
            // With descending order, true sorts first, so the preselected poll leads the list. The
            // sort is stable, so the other polls keep the order the server gave them, and a null
            // preselection matches none.
            sondeos.sortedByDescending { it.id == preselect }.forEach { lista.addView(vistaSondeo(it)) }
        }
        if (savedInstanceState == null || viewModel.sondeo.value == null) viewModel.cargar(ctx)
        return ScrollView(ctx).apply { addView(lista) }
    }

    private fun vistaSondeo(s: Sondeo): View {
        val ctx = requireContext()
        val v = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 16, 0, 16) }
        v.addView(TextView(ctx).apply { text = s.titulo; textSize = 18f })
        if (s.respuesta != 0) {
            // Percentages round down: hits of 3 and 1 give a total of 4, so 75% and 25%, and three
            // answers at 1 each show 33% apiece. With no hits at all the total is forced to 1, so
            // the division is never by zero.
            val total = s.respuestas.sumOf { it.hits }.coerceAtLeast(1)
            s.respuestas.forEach { r ->
                val marca = if (r.idR == s.respuesta) " ✓" else ""
                v.addView(TextView(ctx).apply { text = "${r.tituloR}: ${r.hits * 100 / total}%$marca" })
            }
        } else {
            val grupo = RadioGroup(ctx)
            s.respuestas.forEach { r ->
                grupo.addView(RadioButton(ctx).apply { id = View.generateViewId(); text = r.tituloR; tag = r.idR })
            }
            grupo.setOnCheckedChangeListener { g, checkedId ->
                val idR = g.findViewById<View>(checkedId)?.tag as? Int ?: return@setOnCheckedChangeListener
                viewModel.votar(ctx, s.id, idR)
            }
            v.addView(grupo)
        }
        return v
    }

    companion object {
        private const val KEY_PRESELECT = "preselectSondeo"

        @JvmStatic
        fun newInstance(preselectSondeo: String?): SondeosDialogo = SondeosDialogo().apply {
            arguments = Bundle().apply { putString(KEY_PRESELECT, preselectSondeo) }
        }
    }
}
