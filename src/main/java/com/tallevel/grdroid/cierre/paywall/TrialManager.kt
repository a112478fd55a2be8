package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import com.tallevel.grdroid.log.Log

/**
 * Los contenidos abiertos con la prueba y cuándo. Un contenido ya abierto en el periodo sigue
 * abierto; uno nuevo entra solo si quedan lugares (quantity) en los últimos period días.
 */
class TrialManager private constructor() {

    /** 1 si el contenido queda abierto por la prueba, 0 si no; con registrar 0 solo consulta. */
    @Synchronized
    fun requestLstTrialContentSync(ctx: Context, id: String, exp: AppExpMgr.Experience, registrar: Int): Int {
        val prefs = ctx.getSharedPreferences("cierre_trial", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        val desde = ahora - exp.period * 86_400_000L
        val editor = prefs.edit()
        val vigentes = prefs.all.filter { (k, v) -> ((v as? Long ?: 0L) > desde).also { if (!it) editor.remove(k) } }
        val estado = when {
            vigentes.containsKey(id) -> 1
            registrar == 1 && vigentes.size < exp.quantity -> 1.also { editor.putLong(id, ahora) }
            else -> 0
        }
        editor.apply()
        Log.d(TAG, "requestLstTrialContentSync($id) usados: ${vigentes.size}/${exp.quantity} estado: $estado")
        return estado
    }

    companion object {
        private const val TAG = "TrialManager"
        private val instancia = TrialManager()

        fun get(): TrialManager = instancia
    }
}
