package com.tallevel.grdroid.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.tallevel.grdroid.log.Log
import java.io.File

/** The app's files on external storage (internal storage when there is none). */
object AppStorage {
    private const val TAG = "AppStorage"
    private const val DIAS_DEFAULT = 7L
    private const val ESPACIO_MINIMO = 20L * 1024 * 1024
    // Favourite images (DataBaseManager's "favfiles/") are kept by deleteTempFiles.
    private const val FAVORITOS = "favfiles"

    /** The folder path, ending in "/". */
    @JvmStatic
    fun getExternalStoragePath(ctx: Context): String {
        val dir = (if (isExternalStorageWritable()) ctx.getExternalFilesDir(null) else null) ?: ctx.filesDir
        return dir.absolutePath + "/"
    }

    fun isExternalStorageReadable(): Boolean = Environment.getExternalStorageState() in
            setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)

    fun isExternalStorageWritable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    fun getFile(path: String): File = File(path)

    fun writeFileToDisk(data: ByteArray?, path: String?, name: String?): Boolean {
        if (data == null || path == null || name == null) return false
        return try {
            File(path).mkdirs()
            File(path, name).writeBytes(data)
            true
        } catch (e: Exception) {
            Log.e(TAG, "writeFileToDisk(): " + e.message)
            false
        }
    }

    /** True while the storage folder has at least 20 MB free. */
    fun hasAvailableSpace(ctx: Context): Boolean =
        StatFs(getExternalStoragePath(ctx)).availableBytes >= ESPACIO_MINIMO

    /**
     * Deletes the downloaded files under the storage folder (not the favourites): all of them, or
     * only those older than dias days.
     */
    fun deleteTempFiles(ctx: Context, todos: Boolean, dias: Long = DIAS_DEFAULT) {
        val limite = System.currentTimeMillis() - dias * 24 * 60 * 60 * 1000
        File(getExternalStoragePath(ctx)).listFiles()?.filter { it.name != FAVORITOS }?.forEach { raiz ->
            raiz.walkBottomUp().forEach {
                if (it.isFile && (todos || it.lastModified() < limite)) it.delete()
                else if (it.isDirectory && it != raiz && it.list().isNullOrEmpty()) it.delete()
            }
        }
    }
}
