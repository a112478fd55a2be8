/*
 * Answers connectivity questions. isOnline prefers the flag kept by the default-network callback,
 * while the Wi-Fi and mobile checks always ask the active network.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Network state. After initOnlineValidator, isOnline answers from the default network's
 * callbacks; before that, or until the first callback, from the active network.
 */
object Connectivity {
    /**
     * Null means no callback has answered yet. It is Volatile because callbacks and callers can
     * run on different threads.
     */
    @Volatile
    private var enLinea: Boolean? = null

    /**
     * Uses the application context, so the registered callback does not keep an Activity alive.
     */
    private fun manager(ctx: Context) =
        ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun initOnlineValidator(ctx: Context) {
        manager(ctx).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                enLinea = true
            }

            override fun onLost(network: Network) {
                // Sets false when the default network is lost, even if another network takes over,
                // until that network's onAvailable arrives.
                enLinea = false
            }
        })
    }

    @Suppress("DEPRECATION")
    fun isOnline(ctx: Context): Boolean = enLinea ?: (manager(ctx).activeNetworkInfo?.isConnected == true)

    @Suppress("DEPRECATION")
    fun isConnectedWifi(ctx: Context): Boolean =
        manager(ctx).activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    @Suppress("DEPRECATION")
    fun isConnectedMobile(ctx: Context): Boolean =
        manager(ctx).activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true
}
