/*
 * Covers ServerHealthClient and ConnectionReporter against BackendStandIn. The health test fetches
 * the data and checks the working server/protocol pairs and the blocked IP. It then posts a probe
 * result and reads it back from the backend's recorded reports. Last, it builds a second client
 * after the backend is closed, to show the answers now come from server-health-cache.json in
 * filesDir. The report test gives ConnectionReporter a VpnService whose protect records whether
 * each socket was already connected.
 */
package com.talrario.android.service

import android.net.VpnService
import com.talrario.android.data.Graph
import com.talrario.android.data.waitFor
import com.talrario.android.domain.model.VpnProtocol
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class HealthAndReportsTest {
    private val context = Graph().context

    @Test
    fun healthIsFetchedCachedOnDiskAndProbeResultsAreReported() {
        BackendStandIn.start().use { standIn ->
            val client = ServerHealthClient(context)
            assertEquals(4, runBlocking { client.getHealthData() }!!.size)
            assertEquals(
                listOf("203.0.113.22/hysteria2", "203.0.113.22/amneziawg", "203.0.113.21/vless", "203.0.113.21/trojan"),
                client.getWorkingPairs().map { "${it.serverIp}/${it.protocol}" }
            )
            assertTrue(client.isBlocked("203.0.113.23"))

            client.reportProbeResults(listOf(ServerHealthClient.ProbeResult("203.0.113.21", 443, "vless", false, null)), "device-1")
            // The report can arrive after the call returns, so the test polls the backend's list.
            waitFor { standIn.probeReports.isNotEmpty() }
            assertEquals("device-1", standIn.probeReports[0]["device_id"].asString)
            // region is not an argument of the call; the test expects the client to fill in RU.
            assertEquals("RU", standIn.probeReports[0]["region"].asString)
        }
        assertTrue(File(context.filesDir, "server-health-cache.json").exists())
        val offline = ServerHealthClient(context)
        assertEquals(4, runBlocking { offline.getHealthData() }!!.size)
        assertFalse(offline.isProtocolAvailable("203.0.113.21", "hysteria2"))
    }

    @Test
    fun connectionResultsAreReported() = BackendStandIn.start().use { standIn ->
        val before = System.currentTimeMillis() / 1000
        // With the VPN up, the report's socket is protected before its TCP handshake.
        val connectedWhenProtected = CopyOnWriteArrayList<Boolean>()
        val reporter = ConnectionReporter(context)
        reporter.vpnService = object : VpnService() {
            // CopyOnWriteArrayList.add always returns true, so protect reports success while it
            // records whether the socket was connected.
            override fun protect(socket: Socket) = connectedWhenProtected.add(socket.isConnected)
        }
        reporter.report(VpnProtocol.VLESS_REALITY, "203.0.113.21", 443, success = false, failReason = "timeout")
        waitFor { standIn.connectionReports.isNotEmpty() }
        assertEquals(false, connectedWhenProtected.first())
        val r = standIn.connectionReports[0]
        assertEquals("vless", r["protocol"].asString)
        assertEquals(443, r["server_port"].asInt)
        assertEquals("timeout", r["fail_reason"].asString)
        // A failed report leaves latency_ms out instead of sending it as null.
        assertFalse(r.has("latency_ms"))
        assertEquals("0.9.812-iran", r["app_version"].asString)
        // ts is in epoch seconds and must fall within a minute of the test's start.
        assertTrue(r["ts"].asLong in before..before + 60)
    }
}
