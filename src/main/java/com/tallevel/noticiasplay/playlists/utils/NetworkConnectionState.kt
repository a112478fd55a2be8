/*
 * A snapshot, not a listener: getCurrentConnectivityState maps the active network's capabilities
 * to Available or Unavailable each time it is called.
 */
package com.tallevel.noticiasplay.playlists.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

sealed interface NetworkConnectionState {
    data object Available : NetworkConnectionState
    data object Unavailable : NetworkConnectionState
}

/**
 * Reads the active network at call time: available only when it offers internet access.
 */
fun getCurrentConnectivityState(context: Context): NetworkConnectionState {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
    // A missing service, no active network or no capabilities all give Unavailable, because the
    // comparison with true fails on null.
    return if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
        NetworkConnectionState.Available
    } else {
        NetworkConnectionState.Unavailable
    }
}
