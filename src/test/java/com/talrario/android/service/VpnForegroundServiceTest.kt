/*
 * Runs VpnForegroundService end to end through the VpnServiceHarness helpers. Tests steer it in
 * four ways: files in libDir (deleting or restoring engine libraries, or writing a host into
 * refused), prefs, the captured ConnectivityManager callback, and intents handed over by deliver.
 * states holds every published VPN state in order. Most tests store states.size as a mark and then
 * await a state added after it, so an earlier Connected cannot satisfy a later wait. Local ports,
 * config files in filesDir and notification texts show what each connect set up.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.talrario.android.R
import com.talrario.android.data.Graph
import com.talrario.android.data.api.ApiResponse
import com.talrario.android.data.api.DeviceStatusData
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.di.DatabaseModule
import com.talrario.android.domain.model.PlanType
import org.robolectric.annotation.Config
import shadows.ShadowUidTrafficStats
import kotlinx.coroutines.runBlocking
import standin.backend.BackendStandIn
import standin.vpn.ShadowVpnDevice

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
            // Clears filesDir each round, so the config check sees only files written by this
            // connect.
            app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
            val mark = states.size
            // The cast fails the test if connect ends in any state other than Connected.
            val state = connect(protocol) as VpnState.Connected
            assertEquals(VpnState.Connecting, states[mark])
            // AUTO tries the protocol that worked last first.
            assertEquals(if (protocol == VpnProtocol.AUTO) VpnProtocol.CLOAK_OPENVPN else protocol, state.protocol)
            config?.let { assertTrue(it, file(it).exists()) }
            // The Cloak cases are expected on local port 1984 and all others on 10808.
            val port = if (config == "ckclient.json") 1984 else 10808
            // AMNEZIAWG has neither a local proxy port nor HevSocks5Tunnel; every other protocol
            // has both.
            assertEquals(protocol != VpnProtocol.AMNEZIAWG, portOpen(port))
            assertEquals(protocol != VpnProtocol.AMNEZIAWG, HevSocks5Tunnel.isRunning)
            assertNotNull(service.tunPfd)
            assertNotNull(shadowOf(service).lastForegroundNotification)
            // ProtectingProxy's port is open for every protocol, AMNEZIAWG included.
            assertTrue(portOpen(ProtectingProxy.PROXY_PORT))
            assertEquals("Подключено: ${state.serverName}", notificationText(NotificationController.STATUS_ID))

            disconnect()
            assertFalse(portOpen(port))
            assertFalse(HevSocks5Tunnel.isRunning)
            assertEquals(null, service.tunPfd)
        }
    }

    /**
     * The host xray is set to dial: the address of the first vnext entry in the first outbound.
     */
    private fun xrayServer() = JSONObject(file("xray_config.json").readText()).getJSONArray("outbounds")
        .getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address")

    @Test
    fun fallsBackToTheNextProtocolAndServerAndFailsWhenAllFail() {
        // With the hysteria2 library gone, AUTO has to move on, and the test expects AMNEZIAWG
        // next.
        File(libDir, "libhysteria2.so").delete()
        assertEquals(VpnProtocol.AMNEZIAWG, (connect(VpnProtocol.AUTO) as VpnState.Connected).protocol)

        val first = connect(VpnProtocol.VLESS_REALITY) as VpnState.Connected
        val refusedHost = xrayServer()
        // The test expects a host listed in libDir/refused to fail, so the next VLESS connect must
        // land on another server.
        File(libDir, "refused").writeText(refusedHost)
        val second = connect(VpnProtocol.VLESS_REALITY) as VpnState.Connected
        assertNotEquals(first.serverName, second.serverName)
        assertNotEquals(refusedHost, xrayServer())

        File(libDir, "libxray.so").delete()
        // apply updates the in-memory prefs at once, so this connect already reads kill_switch.
        prefs.edit().putBoolean("kill_switch", true).apply()
        val failed = connect(VpnProtocol.TROJAN) as VpnState.Error
        assertEquals(VpnFailReason.ALL_PROTOCOLS_FAILED, failed.reason)
        assertFalse(portOpen(10808))
        // Kill switch: a TUN with nothing behind it holds the traffic.
        assertNotNull(service.killSwitchTun)

        // A network coming back retries the failed connection.
        File("stubs/bin/libxray.so").copyTo(File(libDir, "libxray.so")).setExecutable(true)
        val mark = states.size
        // Any network that becomes available retries the failed connect. With libxray.so restored,
        // TROJAN now connects and the kill-switch TUN is dropped.
        networkCallback().onAvailable(network(102, NetworkCapabilities.TRANSPORT_ETHERNET))
        assertEquals(VpnProtocol.TROJAN, (await(mark) { it is VpnState.Connected } as VpnState.Connected).protocol)
        assertEquals(null, service.killSwitchTun)
    }

    @Test
    fun allTrafficReachesTheEngineConfigAndIranForcesIt() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        fun allTrafficConfig() = file("xray_config.json").readText().contains("1.1.1.1")
        telephony.setSimCountryIso("ru")
        connect(VpnProtocol.TROJAN, allTraffic = true)
        assertTrue(allTrafficConfig())
        connect(VpnProtocol.TROJAN, allTraffic = false)
        assertFalse(allTrafficConfig())
        // An Iranian SIM overrides allTraffic = false, and the all-traffic config is written
        // anyway.
        telephony.setSimCountryIso("ir")
        connect(VpnProtocol.TROJAN, allTraffic = false)
        assertTrue(allTrafficConfig())
    }

    @Test
    fun doubleVpnConnectsTwoHopsOrFallsBackToOne() {
        // The port value from hev-socks5-tunnel.yml, which is the local SOCKS port the tunnel
        // forwards to.
        fun tun2socksPort() = file("hev-socks5-tunnel.yml").readText().substringAfter("port: ").substringBefore("\n")
        val two = connect(VpnProtocol.AUTO, doubleVpn = true) as VpnState.Connected
        assertTrue(two.serverName, two.serverName.contains(" → "))
        // Two hops move the tunnel from 10808 to 10818.
        assertEquals("10818", tun2socksPort())
        assertTrue(portOpen(10818))
        // The exit hop's config starts with a "server: host:port" line; this takes the host from
        // it.
        val exitHost = file("double_vpn_exit/config").readLines().first().substringAfter("server: ").substringBefore(":")
        disconnect()
        assertFalse(portOpen(10818))

        // With the exit host refused, the second hop cannot come up, and the test expects one hop
        // on 10808 instead of an error.
        File(libDir, "refused").writeText(exitHost)
        val one = connect(VpnProtocol.AUTO, doubleVpn = true) as VpnState.Connected
        assertFalse(one.serverName.contains(" → "))
        assertEquals("10808", tun2socksPort())
    }

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    /**
     * A Robolectric Network with one transport type, registered with ConnectivityManager, so the
     * service can tell Wi-Fi from cellular or ethernet.
     */
    private fun network(id: Int, transport: Int): Network = ShadowNetwork.newInstance(id).also {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(it, caps)
    }

    /**
     * single() also asserts that the service registered exactly one network callback.
     */
    private fun networkCallback() = shadowOf(connectivity).networkCallbacks.single()

    @Test
    fun networkChangeRebindsOnWifiAndReconnectsOnOtherNetworks() {
        connect(VpnProtocol.TROJAN)
        val wifi = network(100, NetworkCapabilities.TRANSPORT_WIFI)
        networkCallback().onAvailable(wifi)
        // On Wi-Fi the service rebinds the TUN to the new network; the wait ends when the bound
        // network id matches that network's handle.
        waitUntil { service.tunBoundNetworkId == wifi.networkHandle }
        assertEquals(listOf(wifi), ShadowVpnDevice.underlyingNetworks)

        val mark = states.size
        networkCallback().onAvailable(network(101, NetworkCapabilities.TRANSPORT_CELLULAR))
        await(mark) { it is VpnState.Connected }
        // Cellular leads to a full reconnect, which passes through Connecting.
        assertTrue(VpnState.Connecting in states.drop(mark))

        val other = states.size
        networkCallback().onAvailable(network(102, NetworkCapabilities.TRANSPORT_ETHERNET))
        // A second change, to ethernet, reconnects again through Connecting.
        await(other) { it is VpnState.Connecting }
        await(other) { it is VpnState.Connected }
        assertTrue(portOpen(10808))
    }

    @Test
    fun networkLossWaitsThenReconnectsWhenANetworkReturns() {
        connect(VpnProtocol.TROJAN)
        val wifi = network(100, NetworkCapabilities.TRANSPORT_WIFI)
        networkCallback().onAvailable(wifi)
        waitUntil { service.tunBoundNetworkId == wifi.networkHandle }
        val mark = states.size
        networkCallback().onLost(wifi)
        // After losing the bound network, the first state after the mark that is not Connected is
        // WaitingForNetwork, not Error or Disconnected.
        assertEquals(VpnState.WaitingForNetwork, await(mark) { it !is VpnState.Connected })
        assertEquals("Ожидание сети…", notificationText(NotificationController.STATUS_ID))

        networkCallback().onAvailable(network(101, NetworkCapabilities.TRANSPORT_CELLULAR))
        await(mark) { it is VpnState.Connected }
        assertTrue(portOpen(10808))
    }

    @Test
    fun failedHealthProbesReconnect() {
        // A 100 ms probe interval lets failed probes add up within the test's wait.
        service.healthProbeIntervalMs = 100
        connect(VpnProtocol.TROJAN)
        val mark = states.size
        // Destroys the microsocks child processes behind the local proxy, so probes through it
        // start failing.
        ProcessHandle.current().descendants().filter { it.info().command().orElse("").endsWith("microsocks") }
            .forEach { it.destroy() }
        await(mark) { it is VpnState.Connecting }
        await(mark) { it is VpnState.Connected }
        assertTrue(portOpen(10808))
    }

    @Test
    fun dailyLimitWarnsThenDisconnectsWithTheLimitNotice() {
        connect(VpnProtocol.TROJAN)
        // The usage is recorded as 85 percent and then 20 percent more, 105 percent in total; the
        // first step crosses only the warning and the second the limit.
        val limit = TrafficMonitor.FREE_LIMIT_BYTES
        runBlocking { service.trafficMonitor.recordUsage(limit * 85 / 100, 0, VpnProtocol.TROJAN) }
        waitUntil { notificationText(NotificationController.TRAFFIC_WARNING_ID) != null }
        // Only the class is compared here; the warning alone must not end the connection.
        assertEquals(VpnState.Connected::class, VpnForegroundService.globalVpnState.value::class)

        val mark = states.size
        runBlocking { service.trafficMonitor.recordUsage(limit * 20 / 100, 0, VpnProtocol.TROJAN) }
        await(mark) { it == VpnState.Disconnected }
        // The status notification shows the traffic-limit text after the disconnect.
        waitUntil { notificationText(NotificationController.STATUS_ID) == app.getString(R.string.notif_traffic_limit) }
        assertFalse(portOpen(10808))
    }

    @Test
    fun settingsChoseServerAppsLeftOutAndDisconnectRequest() {
        // Excluded apps are read from prefs on connect and handed to the tunnel as disallowed.
        prefs.edit().putStringSet("excluded_apps", setOf("com.example.bank")).apply()
        connect(VpnProtocol.TROJAN)
        assertEquals(listOf("com.example.bank"), ShadowVpnDevice.disallowedApps)

        val mark = states.size
        // Setting server_changed_reconnect together with selected_server "fi" makes the running
        // service reconnect, this time to Helsinki.
        prefs.edit().putString("selected_server", "fi").putBoolean("server_changed_reconnect", true).apply()
        assertEquals("Helsinki", (await(mark) { it is VpnState.Connected } as VpnState.Connected).serverName)

        // The service also watches vpn_disconnect_requested and disconnects when it turns true.
        prefs.edit().putBoolean("vpn_disconnect_requested", true).apply()
        await(mark) { it == VpnState.Disconnected }
    }

    @Test
    fun deviceSyncRegistersAndADisabledDeviceDisconnects() {
        BackendStandIn.start().use {
            val api = Graph().api
            // The licence server confirms no device, so registration fails with its reason.
            val registered = runBlocking { DeviceSyncManager(app, api).registerDevice("ABCD-EFGH-IJKL-MNOP") }
            assertEquals("Лицензия не найдена", registered.exceptionOrNull()?.message)

            connect(VpnProtocol.TROJAN)
            // Delegates every call to the real api except checkDevice, which always reports the
            // device as disabled.
            val disabling = object : TalrarioApi by api {
                override suspend fun checkDevice(activationCode: String, deviceId: String) =
                    ApiResponse(true, DeviceStatusData("disabled"))
            }
            val sync = DeviceSyncManager(app, disabling)
            sync.startPolling("ABCD-EFGH-IJKL-MNOP")
            // Robolectric records the service intent that the disabled device triggers instead of
            // running it; polling stops and deliver hands the intent to the service.
            waitUntil { shadowOf(app).peekNextStartedService() != null }
            sync.stopPolling()
            val mark = states.size
            deliver(shadowOf(app).nextStartedService)
            await(mark) { it == VpnState.Disconnected }
        }
    }

    @Test
    @Config(shadows = [ShadowUidTrafficStats::class])
    fun probesOfEachConnectAndTheMinutesUsageReachTheBackend() {
        BackendStandIn.start().use { backend ->
            app.getSharedPreferences("device_prefs", 0).edit().putString("device_id", "device-1").commit()
            // MainViewModel configures the monitor with the plan and device at start.
            service.trafficMonitor.configure(PlanType.FREE, "device-1")
            connect(VpnProtocol.VLESS_REALITY)
            val first = xrayServer()
            // Refusing the first server makes the next connect probe it, fail, and move on.
            File(libDir, "refused").writeText(first)
            connect(VpnProtocol.VLESS_REALITY)
            // Each connect sends one probe report: the first holds one success, and the second
            // holds the failure followed by the working server.
            waitUntil { backend.probeReports.size == 2 }
            assertEquals(listOf(first to true), probes(backend.probeReports[0]))
            assertEquals(listOf(first to false, xrayServer() to true), probes(backend.probeReports[1]))
            assertEquals("device-1", backend.probeReports[1]["device_id"].asString)

            // The kernel counts the app's traffic; the minute poll records and reports it.
            ShadowUidTrafficStats.add(app.applicationInfo.uid, 3000, 1000)
            // The usage poll runs about once a minute, so up to 75 seconds are allowed.
            waitUntil(75_000) { backend.trafficReports.isNotEmpty() }
            val report = backend.trafficReports.single()
            assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), report["date"].asString)
            // The 3000 and 1000 bytes counted for the app's uid reach the backend unchanged as the
            // day's totals.
            assertEquals(3000L to 1000L, report["bytesDownloaded"].asLong to report["bytesUploaded"].asLong)
            assertEquals("device-1", report["deviceId"].asString)
        }
    }

    /**
     * A probe report as (ip, ok) pairs in report order.
     */
    private fun probes(report: com.google.gson.JsonObject) =
        report["results"].asJsonArray.map { it.asJsonObject }.map { it["ip"].asString to it["ok"].asBoolean }

    /** SOCKS5 CONNECT through the engine's port 10808; the reply code (0 = relayed). */
    private fun socksConnect(address: ByteArray, port: Int): Int = Socket("127.0.0.1", 10808).use { s ->
        s.soTimeout = 5000
        val input = DataInputStream(s.getInputStream())
        // No-auth greeting; the two-byte method reply is read but not checked.
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
        input.readFully(ByteArray(2))
        // Address type 1 means address must be four bytes; the port is sent big-endian.
        s.getOutputStream().write(byteArrayOf(5, 1, 0, 1) + address + byteArrayOf((port shr 8).toByte(), port.toByte()))
        // Byte 1 of the reply is the status; the rest of the reply stays unread when the socket
        // closes.
        ByteArray(2).also { input.readFully(it) }[1].toInt()
    }

    @Test
    fun engineProxyRelaysToThisMachineOnly() {
        connect(VpnProtocol.TROJAN)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { echo ->
            thread(isDaemon = true) { runCatching { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } } }
            assertEquals(0, socksConnect(byteArrayOf(127, 0, 0, 1), echo.localPort))
        }
        // An outside address (TEST-NET-2) fails at once: outgoing connections are bound to 127.0.0.1.
        assertNotEquals(0, socksConnect(byteArrayOf(198.toByte(), 51, 100, 7), 80))
    }

    @Test
    fun systemAlwaysOnStartConnectsOnlyWithTheSetting() {
        // SERVICE_INTERFACE is the action the system sends when it starts a VPN service on its
        // own, as for always-on VPN.
        val systemStart = android.content.Intent(app, VpnForegroundService::class.java).setAction(android.net.VpnService.SERVICE_INTERFACE)
        val mark = states.size
        deliver(systemStart)
        // Without always_on the start is ignored, and a second later no state has been added.
        Thread.sleep(1000)
        assertEquals(mark, states.size)

        prefs.edit().putBoolean("always_on", true).apply()
        deliver(systemStart)
        assertTrue(await(mark) { it is VpnState.Connected || it is VpnState.Error } is VpnState.Connected)
        // Nothing has configured the monitor, so it runs on the free limit.
        assertEquals(TrafficMonitor.FREE_LIMIT_BYTES, service.trafficMonitor.trafficState.value.limitBytes)

        // After a reboot no screen has configured the traffic monitor: the start applies the
        // cached paid licence and the kept device id.
        app.getSharedPreferences("device_prefs", 0).edit().putString("device_id", "device-1").commit()
        val db = DatabaseModule.provideDatabase(app)
        // The cached licence's plan is PROFESSIONAL, and the next start is expected to apply it to
        // the monitor.
        runBlocking { db.licenseCacheDao().save(LicenseCacheEntity("CODE12345678", "Профи", PlanType.PROFESSIONAL.name, Long.MAX_VALUE, 3, 1)) }
        db.close()
        val again = states.size
        deliver(systemStart)
        assertTrue(await(again) { it is VpnState.Connected || it is VpnState.Error } is VpnState.Connected)
        assertTrue(service.trafficMonitor.trafficState.value.isPremium)
        BackendStandIn.start().use { backend ->
            runBlocking {
                // 114 shl 20 is 114 MB, which does not reach the limit on the paid plan.
                assertFalse(service.trafficMonitor.recordUsage(114L shl 20, 0, VpnProtocol.AUTO))
                service.trafficMonitor.syncToServer()
            }
            // The report carries the kept device id, so the start also configured the monitor with
            // it.
            assertEquals("device-1", backend.trafficReports.single()["deviceId"].asString)
        }
    }
}
