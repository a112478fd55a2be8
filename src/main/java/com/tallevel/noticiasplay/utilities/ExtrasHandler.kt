package com.tallevel.noticiasplay.utilities

import android.content.Context
import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.UUID

/**
 * Pasa objetos grandes entre pantallas sin meterlos en el Intent: el Intent lleva solo la clave.
 * La forma con contexto guarda el objeto en un archivo (sobrevive a la muerte del proceso); la
 * forma estatica lo guarda en memoria bajo el nombre de quien lo pide (caller).
 */
class ExtrasHandler<T>(ctx: Context, private val clazz: Class<T>) {

    private val dir = extrasDir(ctx)

    operator fun get(key: String?): T? {
        if (key == null) return null
        return try {
            ObjectInputStream(File(dir, key).inputStream()).use { clazz.cast(it.readObject()) }
        } catch (e: Exception) {
            Log.e(TAG, "get($key): $e")
            null
        }
    }

    fun save(obj: T): String {
        val key = UUID.randomUUID().toString()
        dir.mkdirs()
        ObjectOutputStream(File(dir, key).outputStream()).use { it.writeObject(obj) }
        return key
    }

    companion object {
        private const val TAG = "ExtrasHandler"

        /** clave -> (caller, objeto) */
        private val memoria = HashMap<String, Pair<String, Any?>>()

        private fun extrasDir(ctx: Context) = File(ctx.cacheDir, "extras")

        @JvmStatic
        fun <S : Serializable?> save(obj: S, caller: String): String {
            val key = UUID.randomUUID().toString()
            synchronized(memoria) { memoria[key] = caller to obj }
            return key
        }

        /** El objeto guardado con key por el mismo caller, o null. */
        @JvmStatic
        fun get(key: String?, caller: String): Any? = synchronized(memoria) {
            memoria[key]?.takeIf { it.first == caller }?.second
        }

        /** Olvida lo guardado en memoria por caller. */
        @JvmStatic
        fun clear(caller: String) {
            synchronized(memoria) { memoria.values.removeAll { it.first == caller } }
        }

        /**
         * Borra los archivos (al arrancar la app); lo guardado en memoria muere con el proceso, y un
         * arranque con la app abierta (p. ej. MainActivity tras abrir una notificacion) no debe perder
         * lo que va en camino a otra pantalla.
         */
        @JvmStatic
        fun clear(ctx: Context) {
            extrasDir(ctx).deleteRecursively()
        }
    }
}
