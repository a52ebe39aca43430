/*
 * Checks the JSON that XrayEngine.buildXrayConfig produces for a VpnConfig, parsed back with
 * org.json. The first outbound is read as the proxy. A second part checks how classifyError maps
 * exception messages to VpnFailReason. The engine takes an application context, so the class runs
 * under Robolectric.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XrayEngineTest {
    private val engine = XrayEngine(RuntimeEnvironment.getApplication())

    private fun build(config: VpnConfig) = JSONObject(engine.buildXrayConfig(config))
    /**
     * Every test here assumes the proxy outbound comes first in the outbounds array.
     */
    private fun proxy(root: JSONObject) = root.getJSONArray("outbounds").getJSONObject(0)
    /**
     * org.json arrays are not Kotlin collections, so this turns one into its string values for
     * contains checks.
     */
    private fun JSONArray.strings() = (0 until length()).map { get(it).toString() }

    @Test
    fun eachProtocolGetsItsOwnProxyOutbound() {
        val hy2 = proxy(build(VpnConfig("h.example", 8443, VpnProtocol.HYSTERIA2, password = "pw", sni = "sni.example")))
        assertEquals("hysteria2", hy2.getString("protocol"))
        // For Hysteria2 the sni of the config becomes the TLS serverName.
        assertEquals("sni.example", hy2.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))

        val vless = proxy(build(VpnConfig("v.example", 443, VpnProtocol.VLESS_REALITY, uuid = "u-1", realityPublicKey = "pk", realityShortId = "ab")))
        assertEquals("vless", vless.getString("protocol"))
        val reality = vless.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("pk", reality.getString("publicKey"))
        // The config sets no sni, yet Reality gets a fixed serverName, so that name comes from the
        // engine and not from the VpnConfig.
        assertEquals("www.microsoft.com", reality.getString("serverName"))

        // WebSocket through a fronting domain, with and without TLS fragmenting: TLS either way.
        val ws = VpnConfig("w.example", 443, VpnProtocol.VLESS_REALITY, uuid = "u-1", transport = "ws", frontingDomain = "front.example")
        // In both cases the fronting domain, not the server host, goes into the TLS serverName.
        for (config in listOf(ws, ws.copy(tlsFragment = true))) {
            val stream = proxy(build(config)).getJSONObject("streamSettings")
            assertEquals("tls", stream.getString("security"))
            assertEquals("front.example", stream.getJSONObject("tlsSettings").getString("serverName"))
        }

        val trojan = proxy(build(VpnConfig("t.example", 443, VpnProtocol.TROJAN, password = "pw")))
        assertEquals("trojan", trojan.getString("protocol"))
        // The outbound is tagged proxy. Routing rules pick outbounds by tag, as the direct rules
        // below do with direct.
        assertEquals("proxy", trojan.getString("tag"))
    }

    @Test
    fun allTrafficAndSplitModesDifferInDnsAndRules() {
        val config = VpnConfig("h.example", 443, VpnProtocol.HYSTERIA2, password = "pw")
        val split = build(config)
        // The same config with only allTrafficMode flipped, so every difference asserted comes
        // from that flag.
        val all = build(config.copy(allTrafficMode = true))

        // Only all-traffic mode lists this public resolver among its DNS servers.
        assertTrue(all.getJSONObject("dns").getJSONArray("servers").strings().contains("1.1.1.1"))
        assertFalse(split.getJSONObject("dns").getJSONArray("servers").strings().contains("1.1.1.1"))

        fun rules(root: JSONObject) = root.getJSONObject("routing").getJSONArray("rules").let { rules ->
            (0 until rules.length()).map { rules.getJSONObject(it) }
        }
        fun directDomains(root: JSONObject) = rules(root)
            .filter { it.optString("outboundTag") == "direct" && it.has("domain") }
            .flatMap { it.getJSONArray("domain").strings() }
        fun directUdp443(root: JSONObject) = rules(root)
            .any { it.optString("outboundTag") == "direct" && it.optString("port") == "443" && it.optString("network") == "udp" }
        // Split mode has a direct rule for UDP port 443 and routes domains matching the .ru regexp
        // directly. All-traffic mode has neither rule.
        assertTrue(directUdp443(split))
        assertFalse(directUdp443(all))
        assertTrue(directDomains(split).contains("regexp:\\.ru$"))
        assertFalse(directDomains(all).contains("regexp:\\.ru$"))
        // The local inbound is expected on this fixed port.
        assertEquals(10808, split.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
    }

    @Test
    fun classifyErrorChecksTimeoutBeforeAuth() {
        // A message containing both auth and timeout is classed TIMEOUT, so the timeout check runs
        // before the auth check. Text matching no rule gives UNKNOWN.
        assertEquals(VpnFailReason.TIMEOUT, engine.classifyError(Exception("auth timeout")))
        assertEquals(VpnFailReason.AUTH_FAILED, engine.classifyError(Exception("Authentication failed")))
        assertEquals(VpnFailReason.SERVER_UNREACHABLE, engine.classifyError(Exception("network is unreachable")))
        assertEquals(VpnFailReason.UNKNOWN, engine.classifyError(Exception("boom")))
    }
}
