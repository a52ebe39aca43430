package com.talrario.android.service

import android.net.Network
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.delay

private const val TAG = "VpnForegroundService"

/**
 * Rebind TUN на WiFi при появлении WiFi-сети.
 *
 * Сначала пробуем перевесить underlying-сеть через setUnderlyingNetworks;
 * если это не удалось — делаем полный reconnect.
 */
suspend fun VpnForegroundService.rebindTunToWifi(network: Network, networkId: Long) {
    // Сначала пробуем "лёгкий" rebind через setUnderlyingNetworks
    try {
        setUnderlyingNetworks(arrayOf(network))
        // Recorded only after setUnderlyingNetworks returns, so a failed rebind keeps the previous
        // id.
        tunBoundNetworkId = networkId
        Log.i(TAG, "TUN rebound to WiFi (handle=$networkId)")
        // A successful rebind skips the full reconnect below.
        return
    } catch (e: Exception) {
        Log.w(TAG, "WiFi rebind failed: ${e.message} — full reconnect")
    }

    // Fallback: полный reconnect
    isReconnectingFromNetworkChange = true
    _state.value = VpnState.Connecting
    updateNotification("Переключение на WiFi...")
    try {
        delay(500)
        smartSelector.clearCache()
        disconnectAll()
        delay(300)
        connectWithFallback(VpnProtocol.AUTO)
    } finally {
        // Cleared even if the reconnect throws or is cancelled; exceptions still reach the caller.
        isReconnectingFromNetworkChange = false
    }
}
