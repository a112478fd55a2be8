/*
 * Abstract activity base extending CierreActivity; its resume step only defers to the superclass,
 * and it holds a helper that clears saved GPS coordinates.
 */
package com.tallevel.noticiasplay.activities

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.paywall.CierreActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

abstract class ParentActivity : CierreActivity() {

    companion object {
        const val TAG = "ParentActivity"
    }


    override fun onResume() {
        super.onResume()
    }


    private fun requestGPSagain() {
    }

    /**
     * Clears both copies of the coordinates: nulls in Cierre and empty strings in the saved
     * config.
     */
    private fun deleteGeoLoc() {
        Cierre.setGpsLongitud(null)
        Cierre.setGpsLatitud(null)
        Utils.getDataManager(applicationContext).saveConfig(Config.VAL_GPS_LONGITUDE, "", false)
        Utils.getDataManager(applicationContext).saveConfig(Config.VAL_GPS_LATITUDE, "", false)
    }

}
