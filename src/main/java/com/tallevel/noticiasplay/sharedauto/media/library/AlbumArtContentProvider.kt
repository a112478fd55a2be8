package com.tallevel.noticiasplay.sharedauto.media.library

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the remote artwork of tabs and audios through content:// URIs, which Android Auto can
 * read: the image is downloaded once into the cache and opened from there.
 */
class AlbumArtContentProvider : ContentProvider() {

    companion object {
        private const val TAG = "AlbumArtContentProvider"
        const val AUTHORITY = "com.tallevel.noticiasplay.sharedauto.albumart"
        private val uriMap = ConcurrentHashMap<Uri, Uri>()

        fun mapUri(uri: Uri): Uri {
            val path = uri.encodedPath?.removePrefix("/")?.replace('/', ':')
            if (path.isNullOrEmpty()) return Uri.EMPTY
            val contentUri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .path(path)
                .build()
            uriMap[contentUri] = uri
            return contentUri
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // A content URI that never went through mapUri in this process fails here, even if its
        // file is already cached.
        val remoteUri = uriMap[uri] ?: throw FileNotFoundException(uri.path)
        val file = File(context!!.cacheDir, uri.path!!.removePrefix("/"))
        if (!file.exists()) {
            Log.d(TAG, "openFile() descargando $remoteUri")
            // The download goes to a temporary file in the same directory and is renamed only
            // after the copy completes, so the final name never points to a partial image. The
            // finally block removes the temporary file if it was not renamed.
            val tmp = File.createTempFile("art", ".tmp", file.parentFile)
            try {
                URL(remoteUri.toString()).openStream().use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                tmp.renameTo(file)
            } finally {
                tmp.delete()
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
