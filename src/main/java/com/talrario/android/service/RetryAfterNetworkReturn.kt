package com.talrario.android.service

import android.net.Network
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

private const val TAG = "VpnForegroundService"

/**
 * Retry connection after network returns.
 */
suspend fun VpnForegroundService.retryAfterNetworkReturn(network: Network) {
    try {
        delay(500) // Brief delay before retrying
        try {
            setUnderlyingNetworks(arrayOf(network))
        } catch (_: Exception) {}
        
        smartSelector.clearCache()
        // Retries the protocol already in use, not AUTO as the reconnect path does.
        connectWithFallback(currentProtocol)
    } catch (e: CancellationException) {
        // Cancelled by a later network change or a disconnect: nothing failed.
        throw e
    } catch (e: Exception) {
        // A failure here is reported as ReconnectFailed instead of propagating.
        Log.w(TAG, "SOS: Reconnect after network return failed: ${e.message}")
        // Reconnect attempt failed — dispatch FAIL event
        applyTransition(VpnEvent.ReconnectFailed)
    }
}
