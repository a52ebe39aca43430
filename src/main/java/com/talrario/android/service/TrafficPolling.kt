/*
 * Runs a minute-by-minute loop that reads the per-UID byte counters, computes the growth since the
 * last poll using baselines kept on the service, and passes any nonzero growth to the service's
 * traffic monitor before syncing it.
 */
package com.talrario.android.service

import android.net.TrafficStats
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodically polls TrafficStats and records the delta into [TrafficMonitor].
 */
internal suspend fun CoroutineScope.pollTraffic(
    uid: Int,
    service: VpnForegroundService,
    protocol: VpnProtocol,
) {
    while (isActive) {
        delay(60_000) // poll every minute
        val currentRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        val currentTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)

        // Clamping at zero means a counter reset, e.g. current 500 after a baseline of 2000,
        // records nothing instead of -1500.
        val deltaRx = (currentRx - service.lastRxBytes).coerceAtLeast(0)
        val deltaTx = (currentTx - service.lastTxBytes).coerceAtLeast(0)

        if (deltaRx > 0 || deltaTx > 0) {
            val exceeded = service.trafficMonitor.recordUsage(deltaRx, deltaTx, protocol)
            service.trafficMonitor.syncToServer()
            Log.d("VpnForegroundService",
                "Traffic poll: +rx=$deltaRx +tx=$deltaTx (exceeded=$exceeded)")
        }

        service.lastRxBytes = currentRx
        service.lastTxBytes = currentTx
    }
}
