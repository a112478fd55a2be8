package com.tallevel.noticiasplay.utilities

import android.app.Activity
import android.content.pm.PackageManager
import com.tallevel.grdroid.log.Log

object PermissionUtil {

    /**
     * Un permiso y el codigo con el que se pide; granted guarda la ultima respuesta.
     */
    class Permission(val permission: String, val requestCode: Int) {

        var granted = false
            private set

        /**
         * Procesa la respuesta si es la de este permiso (mismo codigo); devuelve si se concedio.
         */
        fun onRequestPermissionsResult(
            activity: Activity, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray
        ): Boolean {
            if (requestCode != this.requestCode) return false
            val index = permissions.indexOf(permission)
            granted = index in grantResults.indices && grantResults[index] == PackageManager.PERMISSION_GRANTED
            Log.d("PermissionUtil", "${activity.javaClass.simpleName}: $permission granted=$granted")
            return granted
        }
    }
}
