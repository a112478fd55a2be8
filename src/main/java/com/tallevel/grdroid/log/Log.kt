package com.tallevel.grdroid.log

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logcat wrapper of the library. With file logging enabled (and a directory set by initDirectory),
 * logToFile, f and printStackTrace also append a timestamped line to files/network_logs/log.txt,
 * the folder Utils.sendUserData attaches.
 */
object Log {
    private var archivo: File? = null
    private var logToFileEnabled = false

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        android.util.Log.d(tag, msg ?: "")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        android.util.Log.e(tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        android.util.Log.i(tag, msg ?: "")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        android.util.Log.w(tag, msg ?: "")
    }

    @JvmStatic
    fun v(tag: String?, msg: String?) {
        android.util.Log.v(tag, msg ?: "")
    }

    /** Logs an error and keeps it in the log file too. */
    @JvmStatic
    fun f(tag: String?, msg: String?) {
        e(tag, msg)
        logToFile("$tag: $msg")
    }

    @JvmStatic
    fun printStackTrace(t: Throwable) {
        val traza = android.util.Log.getStackTraceString(t)
        android.util.Log.e("Exception", traza)
        logToFile(traza)
    }

    @JvmStatic
    fun initDirectory(ctx: Context) {
        val dir = File(ctx.filesDir, "network_logs")
        dir.mkdirs()
        archivo = File(dir, "log.txt")
    }

    @JvmStatic
    fun setEnableLogToFile(enable: Boolean) {
        logToFileEnabled = enable
    }

    @JvmStatic
    @Synchronized
    fun logToFile(msg: String?) {
        val file = archivo ?: return
        if (!logToFileEnabled) return
        try {
            val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            file.appendText("$fecha\t$msg\n")
        } catch (e: Exception) {
            android.util.Log.e("Log", "logToFile(): " + e.message)
        }
    }
}
