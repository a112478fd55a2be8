/*
 * Wraps the legacy hit as a coroutine body. The scope it receives is unused, and the constructor
 * only captures the texts that describe the hit.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import com.tallevel.grdroid.preferences.GRPreferences
import kotlinx.coroutines.CoroutineScope

/** The IO block behind InfoStats.sendInfoStat: builds the legacy hit and sends it. */
internal class InfoStatsSendBlock(
    private val ctx: Context,
    private val categoria: String,
    private val subCategoria: String,
    private val url: String,
    private val descripcion: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The KEY_GRCIDCOM, KEY_ID_APP and KEY_GRCIDELEM preferences are read when the block runs,
        // so values stored after construction are used.
        InfoStats(
            ctx, "", GRPreferences.getString(ctx, GRPreferences.KEY_GRCIDCOM), GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            GRPreferences.getString(ctx, GRPreferences.KEY_GRCIDELEM), categoria, subCategoria, url, descripcion
        ).execHttpGet(ctx)
    }
}
