package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp

/**
 * Cómo se cierra una pantalla. build(1): se cierra (aviso o paywall) cuando su experiencia no está
 * abierta; build(2): nunca se cierra, solo avisa el estado. La experiencia dice qué la abre: un
 * módulo o una sección (abiertos por omisión / libres, o con acceso completo; una sección también
 * por la prueba del registrado), o un contenido (libre, acceso completo, o la prueba).
 * notifyActivity lleva el resultado de un fragmento a la actividad que activó sus avisos con
 * enableFragmentNotifications y la misma etiqueta.
 */
class CloseBehavior private constructor(private val tipo: Int) {
    private var experiencia = 0
    private var libre = true
    private var expId: String? = null
    private var tipoContenido: String? = null
    private var listener: ((Boolean) -> Unit)? = null
    internal var notifyTag: String? = null
    internal var notifyId: String? = null
    internal var fragmentTag: String? = null

    internal val cierra get() = tipo == 1
    internal val contentId get() = notifyId ?: expId

    private fun experiencia(exp: Int, id: String?, libre: Boolean) = apply {
        experiencia = exp
        expId = id
        this.libre = libre
    }

    fun moduleExperience(id: String?, openByDef: Boolean) = experiencia(MODULO, id, openByDef)

    fun sectionExperience(id: String?, libre: Boolean) = experiencia(SECCION, id, libre)

    fun contentExperience(libre: Boolean, tipo: String?, id: String?, listener: ((Boolean) -> Unit)?) =
        experiencia(CONTENIDO, id, libre).apply {
            tipoContenido = tipo
            this.listener = listener
        }

    fun notifyActivity(tag: String?, id: String?) = apply {
        notifyTag = tag
        notifyId = id
    }

    fun enableFragmentNotifications(tag: String?) = apply { fragmentTag = tag }

    internal fun isOpen(ctx: Context, trialId: String?): Boolean = when {
        experiencia == 0 || libre || CierreApp.tieneAcceso(ctx) -> true
        experiencia == CONTENIDO -> requestTrial(ctx, tipoContenido, expId, listener)
        experiencia == SECCION -> requestTrial(ctx, TIPO_SECCION, trialId, null)
        else -> false
    }

    companion object {
        private const val MODULO = 1
        private const val SECCION = 2
        private const val CONTENIDO = 3
        private const val TIPO_SECCION = "seccion"

        @JvmStatic
        fun build(tipo: Int) = CloseBehavior(tipo)

        /**
         * Abre un contenido con la prueba: solo un registrado (tipo 3), con una experiencia de
         * prueba para el tipo de contenido y lugar en ella (TrialManager).
         */
        @JvmStatic
        fun requestTrial(ctx: Context, tipo: String?, id: String?, listener: ((Boolean) -> Unit)?): Boolean {
            val exp = AppExpMgr.get()?.getExperience(1, tipo)
            val concedida = id != null && Cierre.getCredentials(ctx).userType == 3 && exp != null &&
                exp.period > 0 && exp.quantity > 0 && TrialManager.get().requestLstTrialContentSync(ctx, id, exp, 1) == 1
            listener?.invoke(concedida)
            return concedida
        }

        @JvmStatic
        fun isRegistered(ctx: Context?): Boolean =
            ctx != null && Cierre.getCredentials(ctx).userType.let { it == 1 || it == 3 }
    }
}
