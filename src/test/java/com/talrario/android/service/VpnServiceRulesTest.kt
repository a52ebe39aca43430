/*
 * Plain JVM checks of three pure rules used by the VPN service: the state transitions of
 * VpnEvent.next, the protocol order of SmartProtocolSelector, and the traffic-warning threshold of
 * NotificationController. None of them needs Android, so the class runs without Robolectric.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnServiceRulesTest {
    private val connected = VpnState.Connected(VpnProtocol.TROJAN, "Helsinki")

    @Test
    fun stateTransitionsIgnoreLateEventsAfterADisconnect() {
        // Network loss moves a live connection to WaitingForNetwork. Once the state is
        // Disconnected, a late NetworkLost or ReconnectFailed leaves it there instead of bringing
        // back a waiting or error state.
        assertEquals(VpnState.WaitingForNetwork, VpnEvent.NetworkLost.next(connected))
        assertEquals(VpnState.Disconnected, VpnEvent.NetworkLost.next(VpnState.Disconnected))
        assertEquals(VpnState.Disconnected, VpnEvent.ReconnectFailed.next(VpnState.Disconnected))
        // ReconnectFailed becomes an Error only from a state that was still waiting for the
        // network.
        assertTrue(VpnEvent.ReconnectFailed.next(VpnState.WaitingForNetwork) is VpnState.Error)
        assertEquals(VpnState.Disconnected, VpnEvent.Disconnect.next(VpnState.Disconnected))
        assertEquals(VpnState.Disconnecting, VpnEvent.Disconnect.next(connected))
        val failed = VpnEvent.Failed(VpnFailReason.ALL_PROTOCOLS_FAILED, "x").next(VpnState.Connecting)
        assertEquals(VpnFailReason.ALL_PROTOCOLS_FAILED, (failed as VpnState.Error).reason)
    }

    @Test
    fun autoTriesTheLastWorkingProtocolFirstUntilItsCacheIsCleared() {
        val selector = SmartProtocolSelector()
        // With no history, HYSTERIA2 leads.
        assertEquals(VpnProtocol.HYSTERIA2, selector.protocolOrder().first())
        // A recorded success puts that protocol first, and the remaining four follow as listed
        // below.
        selector.recordSuccess(VpnProtocol.TROJAN)
        assertEquals(
            listOf(VpnProtocol.TROJAN, VpnProtocol.HYSTERIA2, VpnProtocol.AMNEZIAWG, VpnProtocol.VLESS_REALITY, VpnProtocol.CLOAK_OPENVPN),
            selector.protocolOrder(),
        )
        selector.clearCache()
        assertEquals(SmartProtocolSelector.DEFAULT_ORDER, selector.protocolOrder())
    }

    @Test
    fun trafficWarningFromEightyPercentOfAFreeLimitUntilItIsExceeded() {
        // With a 100 MiB limit, 79% gives no warning and 80% does. Reaching the limit itself ends
        // the warning, so it covers 80% up to, but not including, the limit.
        val limit = 100L * 1024 * 1024
        assertFalse(NotificationController.shouldWarnTraffic(TrafficState(limit * 79 / 100, limit, false)))
        assertTrue(NotificationController.shouldWarnTraffic(TrafficState(limit * 8 / 10, limit, false)))
        assertFalse(NotificationController.shouldWarnTraffic(TrafficState(limit, limit, false)))
        // With the third flag true and a limit of Long.MAX_VALUE, there is no warning even at 90%.
        assertFalse(NotificationController.shouldWarnTraffic(TrafficState(limit * 9 / 10, Long.MAX_VALUE, true)))
    }
}
