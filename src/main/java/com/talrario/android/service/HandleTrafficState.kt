package com.talrario.android.service

import android.util.Log
import com.talrario.android.R
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnState

private const val TAG = "VpnForegroundService"

/**
 * Обработка обновления состояния трафика: предупреждение и отключение VPN
 * при превышении лимита.
 */
internal suspend fun VpnForegroundService.handleTrafficState(trafficState: TrafficState) {
    Log.d(TAG, "TrafficState: used=${trafficState.usedBytes}, limit=${trafficState.limitBytes}, exceeded=${trafficState.isLimitExceeded}, premium=${trafficState.isPremium}")

    // Предупреждение о приближении к лимиту
    if (NotificationController.shouldWarnTraffic(trafficState)) {
        // Checked before the limit test, so the warning can fire in any VPN state.
        notificationController.notifyTrafficWarning(trafficState)
    }

    // Отключаем только из состояния Connected
    if (!trafficState.isLimitExceeded || _state.value !is VpnState.Connected) return

    Log.i(TAG, "Traffic limit exceeded — disconnecting VPN")
    // Reached only when the limit is exceeded while Connected; any other state is left alone.
    disconnectAll()
    _state.value = VpnState.Disconnected
    updateNotification(getString(R.string.notif_traffic_limit))
}
