package com.talrario.android.service

import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnForegroundServiceTest : VpnServiceHarness() {
    private fun file(name: String) = File(app.filesDir, name)

    @Test
    fun connectsAndDisconnectsWithEachProtocol() {
        val cases = listOf(
            VpnProtocol.HYSTERIA2 to "hysteria2/config", VpnProtocol.VLESS_REALITY to "xray_config.json",
            VpnProtocol.TROJAN to "xray_config.json", VpnProtocol.AMNEZIAWG to null,
            VpnProtocol.CLOAK_OPENVPN to "ckclient.json", VpnProtocol.AUTO to "ckclient.json",
        )
        for ((protocol, config) in cases) {
            app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
            val mark = states.size
            val state = connect(protocol) as VpnState.Connected
            assertEquals(VpnState.Connecting, states[mark])
            // AUTO tries the protocol that worked last first.
            assertEquals(if (protocol == VpnProtocol.AUTO) VpnProtocol.CLOAK_OPENVPN else protocol, state.protocol)
            config?.let { assertTrue(it, file(it).exists()) }
            val port = if (config == "ckclient.json") 1984 else 10808
            assertEquals(protocol != VpnProtocol.AMNEZIAWG, portOpen(port))
            assertEquals(protocol != VpnProtocol.AMNEZIAWG, HevSocks5Tunnel.isRunning)
            assertNotNull(service.tunPfd)
            assertNotNull(shadowOf(service).lastForegroundNotification)
            assertEquals("Подключено: ${state.serverName}", notificationText(NotificationController.STATUS_ID))

            disconnect()
            assertFalse(portOpen(port))
            assertFalse(HevSocks5Tunnel.isRunning)
            assertEquals(null, service.tunPfd)
        }
    }
}
