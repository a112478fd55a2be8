package com.tallevel.grdroid.cierre.paywall

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp

/**
 * Base de las pantallas con cierre. Al mostrarse evalúa su CloseBehavior, avisa el estado con
 * onContentStatusUpdated y, si se cierra, muestra el aviso; evalúa también sus CierreFragment.
 * Recibe onCredentialsUpdated cuando cambian las credenciales. Los extras expContentId y
 * expOpenByDef (abierto por omisión) son la experiencia de módulo de la pantalla.
 */
abstract class CierreActivity : AppCompatActivity() {
    protected var mExpContentId: String? = null
    protected var mExpOpenByDef = true
    private var cerrarWebViewSinCredenciales = false

    abstract fun getCloseBehavior(): CloseBehavior

    open fun onCredentialsUpdated() {}

    open fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {}

    /** Con true, unas credenciales sin cuenta cierran el paywall abierto. */
    fun setCloseWebViewOnNoCredentials(cerrar: Boolean) {
        cerrarWebViewSinCredenciales = cerrar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cierre.init(this)
        mExpContentId = intent.getStringExtra("expContentId")
        mExpOpenByDef = intent.getBooleanExtra("expOpenByDef", true)
    }

    override fun onResume() {
        super.onResume()
        CierreApp.setActividad(this)
        evaluarAcceso()
        CierreApp.validarSiCaduco(this)
    }

    override fun onPause() {
        if (CierreApp.getActividad() === this) CierreApp.setActividad(null)
        super.onPause()
    }

    private fun evaluarAcceso() {
        val cb = getCloseBehavior()
        val abierto = cb.isOpen(this, null)
        onContentStatusUpdated(cb.contentId, abierto)
        if (!abierto && cb.cierra) CierreApp.mostrarAvisoCierre(this)
    }

    internal fun credencialesActualizadas() {
        onCredentialsUpdated()
        if (cerrarWebViewSinCredenciales && !CierreApp.hasGrAccount(this)) CierreApp.closeWebviewCierreDialog()
        if (CierreApp.tieneAcceso(this)) CierreApp.closeAlertDialog()
        evaluarAcceso()
        supportFragmentManager.fragments.filterIsInstance<CierreFragment>().forEach { it.evaluarAcceso() }
    }
}
