/*
 * Binds the VPN to the returned network, clears the selector cache and current connections, then
 * reconnects with the AUTO protocol.
 */
package com.talrario.android.service

import android.net.Network
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

/**
 * Attempt to reconnect after network change.
 */
suspend fun VpnForegroundService.reconnectAfterNetworkReturn(network: Network) {
    try {
        delay(500)
        try {
            setUnderlyingNetworks(arrayOf(network))
        } catch (_: Exception) {}

        smartSelector.clearCache()
        disconnectAll()
        delay(300) // Brief pause before reconnecting
        connectWithFallback(VpnProtocol.AUTO)
    } finally {
        // This sits in finally so the flag clears even on cancellation or failure.
        isReconnectingFromNetworkChange = false
    }
}
