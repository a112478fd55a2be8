/*
 * Edits one AlertaPersonalizada. onCreateView fills the form from the alert; the save button
 * checks the criterion and writes the form back into the alert. enviar then sends the alert to
 * PushNotification to be saved, or removed when delete is true. The reply is parsed into a
 * ResponseCustomAlert, a toast reports it, and a success pops the fragment off the back stack.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.objects.AlertaPersonalizada
import com.tallevel.noticiasplay.objects.ResponseCustomAlert
import com.tallevel.noticiasplay.parser.AlertaPersonalizadaContentHandler
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Form of one custom alert (new or existing): its search criterion, weekdays and weekend, and
 * its start and end; saved to (or deleted from) the notification service.
 */
class CustomAlertFragment : Fragment() {

    /**
     * getInstance sets this before the fragment is attached, or onCreate rebuilds it. When it is
     * still null, onCreateView uses a new alert with id 0.
     */
    private var alerta: AlertaPersonalizada? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated form edits the same alert; the views bring back what was typed.
        savedInstanceState?.let { state ->
            alerta = AlertaPersonalizada(state.getInt(KEY_ID_ALERTA)).also { ap ->
                state.getStringArrayList(KEY_SECCIONES)?.forEach { ap.addSeccion(it) }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        alerta?.let {
            outState.putInt(KEY_ID_ALERTA, it.idAlerta)
            outState.putStringArrayList(KEY_SECCIONES, ArrayList(it.lstSecciones))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_custom_alert, container, false)
        // A new alert has id 0, which also hides the delete button below.
        val ap = alerta ?: AlertaPersonalizada(0).also { alerta = it }
        val criterio = view.findViewById<EditText>(R.id.CustomAlert_edt_criterio)
        val semana = view.findViewById<CheckBox>(R.id.CustomAlert_chk_semana)
        val finSemana = view.findViewById<CheckBox>(R.id.CustomAlert_chk_fin_semana)
        val inicio = view.findViewById<EditText>(R.id.CustomAlert_edt_inicio)
        val fin = view.findViewById<EditText>(R.id.CustomAlert_edt_fin)
        criterio.setText(ap.criterioBusqueda)
        // Days are bits from the first weekday: 31 the five weekdays, 96 the weekend.
        semana.isChecked = ap.dias and DIAS_SEMANA == DIAS_SEMANA
        // Each box is checked only when all of its bits are set; for example, dias 97 (1 + 96)
        // checks the weekend box but not the weekday box, because bit 1 alone does not cover 31.
        finSemana.isChecked = ap.dias and DIAS_FIN_SEMANA == DIAS_FIN_SEMANA
        inicio.setText(ap.startDateTime)
        fin.setText(ap.endDateTime)

        view.findViewById<View>(R.id.CustomAlert_btn_guardar).setOnClickListener {
            // A blank or spaces-only criterion shows an error on the field and sends nothing.
            if (Utilities.isNullorEmpty(criterio.text.toString().trim())) {
                criterio.error = getString(R.string.custom_alert_sin_criterio)
                return@setOnClickListener
            }
            ap.criterioBusqueda = criterio.text.toString().trim()
            // Only these two groups are rebuilt; both checked give 31 or 96 = 127, and any other
            // day bits the alert had are dropped.
            ap.dias = (if (semana.isChecked) DIAS_SEMANA else 0) or (if (finSemana.isChecked) DIAS_FIN_SEMANA else 0)
            // The start and end are sent exactly as typed; nothing here parses them.
            ap.startDateTime = inicio.text.toString()
            ap.endDateTime = fin.text.toString()
            enviar(ap, false)
        }
        val borrar = view.findViewById<View>(R.id.CustomAlert_btn_borrar)
        // Only an alert whose id is not 0 shows the delete button.
        borrar.visibility = if (ap.idAlerta == 0) View.GONE else View.VISIBLE
        borrar.setOnClickListener { enviar(ap, true) }
        return view
    }

    private fun enviar(ap: AlertaPersonalizada, delete: Boolean) {
        val response = ResponseCustomAlert()
        PushNotification.configuraAlertaPersonalizadaNoticias(context, ap, delete,
            AlertaPersonalizadaContentHandler(response), object : DownloadListener {
                override fun onImagesReady() {}
                override fun onXMLReady(success: Boolean) {
                    // The reply can arrive after the fragment has left its host; in that case
                    // nothing is shown.
                    val ctx = context ?: return
                    val msg = response.mensaje ?: ""
                    Utilities.showCustomToast(
                        if (success && msg.isNotEmpty()) msg else getString(if (success) R.string.custom_alert_guardada else R.string.custom_alert_error),
                        Toast.LENGTH_SHORT, Utils.TOAST_CENTER, ctx)
                    // The form closes only on success, so after a failed send the typed values
                    // stay on screen.
                    if (success) parentFragmentManager.popBackStack()
                }
            })
    }

    companion object {
        private const val DIAS_SEMANA = 31
        private const val DIAS_FIN_SEMANA = 96
        private const val KEY_ID_ALERTA = "idAlerta"
        private const val KEY_SECCIONES = "secciones"

        /**
         * This builds the alert from the id alone, while the other overload takes a whole alert,
         * whose values fill the form.
         */
        fun getInstance(id: Int): CustomAlertFragment =
            CustomAlertFragment().apply { alerta = AlertaPersonalizada(id) }

        fun getInstance(ap: AlertaPersonalizada): CustomAlertFragment =
            CustomAlertFragment().apply { alerta = ap }
    }
}
