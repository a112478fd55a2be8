/*
 * Shows a startup message in an AlertDialog that only its buttons can close, and reports the
 * button pressed to a DialogResponseListener as a RESP_ code. sendMessage keeps the message and
 * listener in this object's fields and shows the dialog on the main dispatcher; a click runs
 * execute, which also stores what single and repeating messages need. shouldSendMsj reads that
 * stored data back to decide beforehand whether a message applies and is due.
 */
package com.tallevel.noticiasplay.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.interfaces.DialogResponseListener
import com.tallevel.noticiasplay.objects.MensajeInicio
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *
 * Dialog que permite mostrar los mensajes del inicio y si el usuario acepta o cancela el mensaje
 * se envia la repesta mediante DialogResponseListener.
 *
 */
object DialogMensajeInicio
{
    //region Especialización del mensaje init
    private const val TIPO_CONTINUAR = 1
    private const val TIPO_DETENER = 2
    private const val TIPO_UNICO = 3
    private const val TIPO_REPETIR = 4
    private const val TIPO_UPDATE = 5
    //endregion

    //region Respuesta a los botones
    const val RESP_CONTINUE = 0
    const val RESP_CLOSE = 1
    const val RESP_BROWSE_CONTINUE = 2
    const val RESP_BROWSE_CLOSE = 3
    //endregion

    private var msj: MensajeInicio? = null
    private var rListener: DialogResponseListener? = null

    private const val ONEDAY: Int = 24 * 60 * 60 * 1000

    // Only BUTTON_POSITIVE counts as the browse choice; any other button gives the plain code. A
    // type outside 1–5, including the 0 used for a non-numeric tipo, sends no response.
    private fun execute(context: Context, tipo: Int, response: Int)
    {
        when (tipo)
        {
            TIPO_CONTINUAR ->
            {
                rListener!!.response(if (response == AlertDialog.BUTTON_POSITIVE) RESP_BROWSE_CONTINUE else RESP_CONTINUE)
            }
            TIPO_DETENER ->
            {
                rListener!!.response(if (response == AlertDialog.BUTTON_POSITIVE) RESP_BROWSE_CLOSE else RESP_CLOSE)
            }
            TIPO_UNICO ->
            {
                // Stores the message text so shouldSendMsj skips it once answered.
                Utils.getDataManager(context).saveConfig(Config.MSG_UNICO, msj!!.mensaje, true)
                rListener!!.response(if (response == AlertDialog.BUTTON_POSITIVE) RESP_BROWSE_CONTINUE else RESP_CONTINUE)
            }
            TIPO_REPETIR ->
            {
                // Stores the answer time that shouldRepeat counts the days from.
                Utils.getDataManager(context).saveConfig(Config.MSG_TIMESTAMP, System.currentTimeMillis().toString(), true)
                rListener!!.response(if (response == AlertDialog.BUTTON_POSITIVE) RESP_BROWSE_CONTINUE else RESP_CONTINUE)
            }
            TIPO_UPDATE ->
            {
                // msj is the caller's own MensajeInicio, so the listener can read the market URL
                // from it.
                msj!!.url = Utils.getDataManager(context).getConfig(Config.URL_ANDROID_MARKET)
                rListener!!.response(if (response == AlertDialog.BUTTON_POSITIVE) RESP_BROWSE_CLOSE else RESP_CONTINUE)
            }
        }
    }

    fun sendMessage(message: MensajeInicio?, activity: FragmentActivity?, listener: DialogResponseListener?, appName: String, iconResId: Int)
    {
        if (activity == null || message == null) return

        // These fields outlive the call; a later sendMessage replaces them, so a pending dialog
        // then answers through the newer listener and message.
        rListener = listener
        msj = message

        val myScope = CoroutineScope(Dispatchers.Main)
        myScope.launch {
            val tipo = if (Utilities.isNumeric(message.tipo)) message.tipo!!.toInt() else 0
            showMessage(activity, message.mensaje, tipo, appName, iconResId)
        }
    }

    internal fun showMessage(context: Context, mensaje: String?, tipo: Int, appName: String?, iconResId: Int)
    {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (rListener != null) execute(context, tipo, which)
        }

        val builder = AlertDialog.Builder(context)
            .setTitle(appName)
            .setMessage(mensaje)
            .setIcon(context.resources.getDrawable(iconResId))
            .setCancelable(false)

        // Reads the stored message's url, so sendMessage must run first. Example: no url and type
        // 3 gives one "Aceptar" as the negative button, which can only send RESP_CONTINUE; with a
        // url, or for type 5, "Aceptar" becomes positive and can send the browse codes.
        if (Utilities.isNullorEmpty(msj!!.url) && tipo != TIPO_UPDATE)
        {
            builder.setNegativeButton("Aceptar", listener)
        }
        else
        {
            builder.setPositiveButton("Aceptar", listener)
            builder.setNegativeButton("Cancelar", listener)
        }
        builder.show()
    }

    fun shouldSendMsj(context: Context?, mensaje: MensajeInicio, versionApp: String?): Boolean
    {
        // The version must match ignoring case; os 0 matches any SDK, while os 30 matches only a
        // device on API 30.
        val shouldSendMsj = (mensaje.version.equals(versionApp, ignoreCase = true) && mensaje.os == 0
            || mensaje.version.equals(versionApp, ignoreCase = true) && Build.VERSION.SDK_INT == mensaje.os)
        if (shouldSendMsj)
        {
            val tipo = if (Utilities.isNumeric(mensaje.tipo)) mensaje.tipo!!.toInt() else 0
            return when (tipo)
            {
                TIPO_UPDATE, TIPO_CONTINUAR, TIPO_DETENER ->
                {
                    true
                }
                TIPO_UNICO ->
                {
                    // Due only while the stored text of the last answered single message differs
                    // from this one, ignoring case.
                    !mensaje.mensaje.equals(Utils.getDataManager(context).getConfig(Config.MSG_UNICO), ignoreCase = true)
                }
                TIPO_REPETIR ->
                {
                    shouldRepeat(context, mensaje)
                }
                else -> false
            }
        }
        return false
    }

    private fun shouldRepeat(context: Context?, mensaje: MensajeInicio): Boolean
    {
        // A missing or non-numeric day count makes the message due every time.
        if (!Utilities.isNumeric(mensaje.dias))
        {
            return true
        }

        // Example: dias "3" gives 259,200,000 ms; the message is due once the last answer time
        // plus that is before now, and with no stored time it counts from 0, so it is due at once.
        // Zero or negative days return false.
        var dias = (mensaje.dias!!.toLong()) * ONEDAY
        if (dias > 0)
        {
            val lastMsj = Utils.getDataManager(context).getConfig(Config.MSG_TIMESTAMP)
            val lastTime = if (Utilities.isNumeric(lastMsj)) lastMsj.toLong() else 0L
            dias += lastTime
            return dias < System.currentTimeMillis()
        }
        return false
    }
}
