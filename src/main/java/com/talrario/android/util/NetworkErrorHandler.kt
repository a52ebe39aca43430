/*
 * Holds a single offline flag for the app, which each checkConnectivity call sets by sampling the
 * active network once and which is published through a read-only StateFlow. Nothing updates the
 * flag between calls, so collectors see a change only after someone calls checkConnectivity again.
 */
package com.talrario.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the device has any network with internet capability. Callers poll
 * [checkConnectivity]; [isOffline] holds the last result.
 */
@Singleton
class NetworkErrorHandler @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Starts as online (false) until the first check runs.
     */
    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    /** Reads the active network's capabilities; no network or no internet capability = offline. */
    fun checkConnectivity() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // A missing manager, no active network or a missing internet capability all make the
        // comparison non-true, so each of them sets the flag to true.
        _isOffline.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true
    }
}
