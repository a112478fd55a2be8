package com.tallevel.grdroid.grid

import android.content.Context
import java.io.File
import java.util.UUID

/** A random id made on first use and kept in files/INSTALLATION for the life of the install. */
object GRIDInstallation {
    private var id: String? = null

    @Synchronized
    fun id(ctx: Context): String {
        id?.let { return it }
        val file = File(ctx.filesDir, "INSTALLATION")
        if (!file.exists()) file.writeText(UUID.randomUUID().toString())
        return file.readText().also { id = it }
    }
}
