/*
 * Reconnects after a network change: waits 1 s, clears the server-selection cache, disconnects,
 * then reconnects with AUTO. Errors are logged and not rethrown, and finally always clears
 * isReconnectingFromNetworkChange.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

private const val TAG = "VpnForegroundService"

/**
 * Переподключение после смены сети: сбрасываем кэш выбора сервера
 * и подключаемся заново.
 */
internal suspend fun VpnForegroundService.reconnectOnNetworkChange() {
    try {
        delay(1000)
        smartSelector.clearCache()
        disconnectAll()
        delay(300)
        connectWithFallback(VpnProtocol.AUTO)
    } catch (e: Exception) {
        Log.e(TAG, "Reconnect on network change failed: ${e.message}")
    } finally {
        isReconnectingFromNetworkChange = false
    }
}
