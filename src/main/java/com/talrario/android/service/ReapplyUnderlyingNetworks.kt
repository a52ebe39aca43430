/*
 * Moves the VPN onto a newly active network after a network change. It waits 800 ms, tries to
 * hot-swap the underlying network, then does a full reconnect with the AUTO protocol, clearing
 * isReconnectingFromNetworkChange in finally.
 */
package com.talrario.android.service

import android.net.Network
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

private const val TAG = "VpnForegroundService"

internal suspend fun VpnForegroundService.reapplyUnderlyingNetworks(activeNet: Network, newType: NetworkType) {
    try {
        // Даём сети "устаканиться" перед полным reconnect
        delay(800)

        // Сначала пробуем лёгкий hot-swap underlying networks
        try {
            setUnderlyingNetworks(arrayOf(activeNet))
            Log.i(TAG, "Rebound underlying networks to $newType (handle=${activeNet.networkHandle})")
        } catch (e: Exception) {
            // A failed hot-swap is only logged, and the full reconnect below runs either way.
            Log.w(TAG, "setUnderlyingNetworks failed: ${e.message}")
        }

        // Полный reconnect с новым сетевым контекстом
        smartSelector.clearCache()
        disconnectAll()
        delay(300)
        connectWithFallback(VpnProtocol.AUTO)
    } finally {
        // Runs even if the reconnect throws, so the flag never stays set.
        isReconnectingFromNetworkChange = false
    }
}
