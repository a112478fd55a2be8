package com.tallevel.noticiasplay

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Cuenta las actividades iniciadas: al pasar de 0 a 1 la app entra en primer plano, al volver a 0
 * sale a segundo plano.
 */
class ActivityLiveCycleListener(private val listener: AppStateListener) : Application.ActivityLifecycleCallbacks {

    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) listener.onAppForeGround()
    }

    override fun onActivityStopped(activity: Activity) {
        if (started > 0 && --started == 0) listener.onAppBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
