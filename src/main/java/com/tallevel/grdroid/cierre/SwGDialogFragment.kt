/*
 * Shows a dialog listing the Play subscriptions whose ids come in its arguments. onCreateView
 * shows a waiting text, builds a PlayBillingService with the purchase-registration url and the app
 * identifiers, and asks it for the SKU details. The answer returns through SubsListener to
 * mostrar, which replaces the waiting text with an already-subscribed note or one purchase button
 * per SKU. The service is disconnected when the fragment is destroyed.
 */
package com.tallevel.grdroid.cierre

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.SkuDetails
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences

/** Las suscripciones de Play (productos SwG): una opción por producto, que lanza su compra. */
class SwGDialogFragment : DialogFragment() {

    /**
     * A fun interface, so the method reference ::mostrar can be passed as the listener.
     */
    fun interface SubsListener {
        fun onSubsResult(yaSuscrito: Boolean, service: PlayBillingService, skus: List<SkuDetails>)
    }

    private var service: PlayBillingService? = null
    private lateinit var lista: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        lista = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(ctx).apply { text = "Consultando suscripciones…" })
        }
        // The ids list is only put in the arguments by newInstance, so creating the fragment any
        // other way makes the !! throw here.
        service = PlayBillingService(
            ctx, Cierre.params.urlRegistroCompra, GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            GRPreferences.getAppVersion(ctx), GRPreferences.getString(ctx, GRPreferences.KEY_ID_PLAZA),
            GRID.getStoredGRID(ctx), ctx.packageName
        ).apply { getSkuDetails(requireArguments().getStringArrayList(IDS)!!, SubsListener(::mostrar)) }
        return lista
    }

    private fun mostrar(yaSuscrito: Boolean, service: PlayBillingService, skus: List<SkuDetails>) {
        // The answer can arrive after the fragment is detached, when context is null and no views
        // should be built.
        if (!isAdded) return
        lista.removeAllViews()
        if (yaSuscrito) lista.addView(TextView(context).apply { text = "Ya cuentas con una suscripción activa." })
        else skus.forEach { sku ->
            lista.addView(Button(context).apply {
                text = "${sku.title} ${sku.price}"
                // Each button captures its own sku and starts that purchase from the hosting
                // activity.
                setOnClickListener { service.purchase(requireActivity(), sku) }
            })
        }
    }

    override fun onDestroy() {
        service?.disconnect()
        super.onDestroy()
    }

    companion object {
        const val TAG = "SwGDialogFragment"
        private const val IDS = "ids"

        /**
         * Use this factory so onCreateView finds the ids list.
         */
        fun newInstance(ids: ArrayList<String>) = SwGDialogFragment().apply {
            arguments = Bundle().apply { putStringArrayList(IDS, ids) }
        }
    }
}
