/*
 * Shows this device's alert settings and lets the user change them. On every resume it sets the
 * PushActivity toolbar title from its arguments and downloads the alert configuration XML from the
 * notification web service. The request uses the device and app ids stored in the data manager.
 * When the download succeeds, showConfig sets the news-alert switch and rebuilds one checkbox per
 * custom alert. Toggling either control sends the change through PushNotification. The new-alert
 * button and a long press on a custom alert go to the CustomAlertListener set by the host.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.PushActivity
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.objects.AlertaPersonalizada
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.parser.AlertasConfigContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * The device's alerts as the notification service keeps them: news alerts on or off, and the
 * custom alerts (search criteria), each switched on or off, opened to be changed, or added.
 */
class PushFragment : Fragment() {

    /**
     * The host opens the alert editor: OnRequestNewAlert receives 0 from the new-alert button, and
     * OnRequestModifyAlert receives the long-pressed alert.
     */
    interface CustomAlertListener {
        fun OnRequestNewAlert(id: Int)
        fun OnRequestModifyAlert(ap: AlertaPersonalizada)
    }

    /**
     * Null until the host calls setCustomAlertListener; until then, button presses and long
     * presses do nothing.
     */
    private var caListener: CustomAlertListener? = null

    fun setCustomAlertListener(listener: CustomAlertListener?) {
        caListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_push, container, false)
        view.findViewById<View>(R.id.Push_btn_nueva).setOnClickListener { caListener?.OnRequestNewAlert(0) }
        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as? PushActivity)?.setToolbarTitle(requireArguments().getString(KEY_TITLE) ?: "")
        // This runs on every resume, so returning to the screen downloads and redraws the
        // configuration again.
        requestConfig()
    }

    /**
     * Asks the service for the device's alert configuration; without a registered device there is
     * nothing to ask.
     */
    private fun requestConfig() {
        val ctx = requireContext()
        val dm = Utils.getDataManager(ctx)
        val idDisp = dm.getConfig(Config.PN_ID_DISP)
        // isNullorEmpty treats both a missing and an empty device id as unregistered.
        if (Utilities.isNullorEmpty(idDisp)) {
            Log.e(TAG, "requestConfig(): id Dispositivo no registrado.")
            return
        }
        // The request URL joins two stored config values with a slash.
        val url = dm.getConfig(Config.URL_PN_WS) + "/" + dm.getConfig(Config.PN_OAC)
        val params = Net.buildContentValues("idDispositivo", idDisp, "idAplicacion", dm.getConfig(Config.PN_ID_APP))
        val config = AlertasConfig()
        // The content handler fills config while parsing; the listener reads config only after the
        // parse reports success.
        Net.downloadXML(url, Xml.Encoding.UTF_8, AlertasConfigContentHandler(config), params,
            InfoGR.getUserAgent(ctx), object : DownloadListener {
                override fun onImagesReady() {}
                override fun onXMLReady(success: Boolean) {
                    // On failure nothing is redrawn, so whatever the views already showed stays.
                    if (success) showConfig(config, idDisp)
                }
            })
    }

    private fun showConfig(config: AlertasConfig, idDisp: String?) {
        // The fragment may have lost its view by the time the download answers; the result is then
        // dropped.
        val view = view ?: return
        val ctx = view.context
        val swAlertas = view.findViewById<SwitchCompat>(R.id.Push_sw_alertas)
        // The old listener is removed before isChecked is set, so showing the server's value does
        // not send that same value back as a change.
        swAlertas.setOnCheckedChangeListener(null)
        // Only the exact string "1" turns the switch on; null or any other value leaves it off.
        swAlertas.isChecked = "1" == config.alertasEnabled
        swAlertas.setOnCheckedChangeListener { _, checked ->
            PushNotification.configurarAlertaNoticias(ctx, idDisp, if (checked) "1" else "0")
        }
        val lyt = view.findViewById<LinearLayout>(R.id.Push_lyt_alertas)
        // The list is cleared first so that repeated resumes do not stack duplicate rows.
        lyt.removeAllViews()
        // A null list leaves the custom-alert section empty.
        config.lstAlertasPersonalizadas?.forEach { ap ->
            val row = CheckBox(ctx)
            row.text = ap.criterioBusqueda
            row.isChecked = ap.isHabilitado
            // The listener is attached after isChecked is set, so the initial state fires no
            // request.
            row.setOnCheckedChangeListener { _, checked ->
                ap.isHabilitado = checked
                PushNotification.habilitaAlertaPersonalizadaNoticias(ctx, ap.idAlerta, checked, null, null)
            }
            row.setOnLongClickListener {
                caListener?.OnRequestModifyAlert(ap)
                // Returning true consumes the long press, so it is not also handled as a click.
                true
            }
            lyt.addView(row)
        }
    }

    companion object {
        private const val TAG = "PushFragment"
        private const val KEY_TITLE = "title"

        fun getInstance(title: String): PushFragment {
            // The title goes into arguments, which the fragment framework restores after
            // recreation.
            return PushFragment().apply { arguments = Bundle().apply { putString(KEY_TITLE, title) } }
        }
    }
}
