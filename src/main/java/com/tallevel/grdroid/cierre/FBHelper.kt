package com.tallevel.grdroid.cierre

import android.content.Intent
import com.facebook.CallbackManager

/** Inicio de sesión con Facebook: los resultados de actividad van al CallbackManager del SDK. */
object FBHelper {
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbackManager.onActivityResult(requestCode, resultCode, data)
}
