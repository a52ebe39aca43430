/*
 * Reconnects with the current protocol after a failed health check: sets Connecting, clears the
 * server-selection cache, disconnects, waits 500 ms, then reconnects.
 */
package com.talrario.android.service

import com.talrario.android.R
import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.delay

/**
 * Переподключение после неудачной проверки соединения тем же протоколом.
 */
internal suspend fun VpnForegroundService.reconnectAfterHealthCheck() {
    _state.value = VpnState.Connecting
    updateNotification(getString(R.string.reconnecting) + "...")
    smartSelector.clearCache()
    disconnectAll()
    delay(500)
    connectWithFallback(currentProtocol)
}
