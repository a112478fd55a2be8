package com.tallevel.noticiasplay.objects

import android.app.Activity
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Utils

/**
 * An action of the share button (ExpandingFAB). Ids 1-6 share through grshare's networks in its
 * order (Facebook, X, e-mail, WhatsApp, messages, any app); 7 saves the article in Mi Carpeta.
 */
class Action private constructor(val idIcon: Int, val color: Int) {

    companion object {
        private const val MI_CARPETA = 7
        private val ICONOS = intArrayOf(R.drawable.ic_share_fb, R.drawable.ic_share_x,
            R.drawable.ic_share_mail, R.drawable.ic_share_wp, R.drawable.ic_share_msj,
            R.drawable.ic_share_all, R.drawable.ic_share_mi_carpeta)
        private val COLORES = intArrayOf(R.color.action_fb, R.color.action_x, R.color.action_mail,
            R.color.action_wp, R.color.action_msj, R.color.action_all, R.color.action_mi_carpeta)

        /** An unknown id gets the look of "any app" (6). */
        fun getKnownAction(id: Int): Action {
            val i = if (id in 1..ICONOS.size) id - 1 else 5
            return Action(ICONOS[i], COLORES[i])
        }

        fun perform(id: Int, activity: Activity, articulo: ArticuloBase) {
            if (id == MI_CARPETA) {
                // Shows the saved / already-saved message itself.
                Utils.getDataManager(activity).addToFavoritos(activity, articulo)
            } else {
                Share.getInstance(Utils.getShareConfigs(activity), Utils.getShareKeys(activity))
                    .loadAndShareBy(activity, Utils.getShareContent(activity, articulo), id - 1)
            }
        }
    }
}
