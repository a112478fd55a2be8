package com.tallevel.grdroid.cierre.paywall

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp

/**
 * Fragmento con cierre: al mostrarse evalúa su CloseBehavior (una sección cerrada puede abrirse con
 * la prueba, con trialContentId como id) y avisa a su CierreActivity. Con createWebviewCierre el
 * paywall se muestra dentro de su vista; sin él, una pantalla que se cierra muestra el aviso.
 */
abstract class CierreFragment : Fragment() {
    private var webCierre: WebView? = null
    private var conUsuario = false

    abstract fun getCloseBehavior(): CloseBehavior

    open fun trialContentId(): String? = null

    /** Agrega a vista (un ViewGroup) el WebView del paywall, oculto mientras el contenido esté abierto. */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebviewCierre(vista: View, conUsuario: Boolean) {
        this.conUsuario = conUsuario
        webCierre = WebView(vista.context).apply {
            settings.javaScriptEnabled = true
            visibility = View.GONE
        }
        (vista as? ViewGroup)?.addView(webCierre, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()
        evaluarAcceso()
    }

    /** El contenido ya está en la vista: si el fragmento se muestra, su acceso se evalúa de nuevo. */
    fun setLoaded(loaded: Boolean) {
        if (loaded && isResumed) evaluarAcceso()
    }

    internal fun evaluarAcceso() {
        val act = activity as? CierreActivity ?: return
        val cb = getCloseBehavior()
        val abierto = cb.isOpen(act, trialContentId())
        if (cb.notifyTag != null && cb.notifyTag == act.getCloseBehavior().fragmentTag)
            act.onContentStatusUpdated(cb.contentId, abierto)
        val web = webCierre
        val url = Cierre.getPathAccesoOpciones()
        if (web != null) {
            if (!abierto && url != null && web.url == null) web.loadUrl(CierreApp.urlConParams(act, url, conUsuario))
            web.visibility = if (abierto) View.GONE else View.VISIBLE
        } else if (!abierto && cb.cierra) CierreApp.mostrarAvisoCierre(act)
    }
}
