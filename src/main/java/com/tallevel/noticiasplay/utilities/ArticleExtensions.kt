package com.tallevel.noticiasplay.utilities

import android.content.Context
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.cierre.paywall.TrialManager
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ArticuloBase

/**
 * Extension function to the Articulo object.
 * Currently used to determine if an article is open or not.
 */

private const val TAG = "ArticleExtensions"

/**
 * Free articles are open to everyone, and so is everything for user type 1. A type 3 user gets an
 * article only when the trial request returns status 1. Other user types, a missing experience or
 * a missing trial manager give false.
 */
fun ArticuloBase.isOpen(context: Context): Boolean {
    val credentials = Cierre.getCredentials(context)

    //Free content.
    if (this.libre == 1) return true
    Log.d(TAG, "userType: ${credentials.userType}")

    //User with full access.
    if (credentials.userType == 1) return true

    //User type with trial access.
    if (credentials.userType == 3) {
        //Open if a trial experience is configured and the trial grants this content
        val inits = AppExpMgr.get()?.getExperience(
            1, this.tipo.toString()
        )
        if (inits != null && inits.period > 0 && inits.quantity > 0) {
            val trialMgr = TrialManager.get()
            val status = trialMgr?.requestLstTrialContentSync(
                context, this.id.toString(), inits, 1
            )

            Log.d(TAG, "isOpen(): trialStatus $status")
            return status == 1
        }
    }
    return false
}
