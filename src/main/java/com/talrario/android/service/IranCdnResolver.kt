/*
 * Probes for clean CDN addresses on ports 80 and 443 at the same time and turns each address into
 * a copy of ServerConfig.CDN_VLESS, in the order the caller should try them. The base config
 * itself always comes last.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.util.DiagnosticReport
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Builds the Iran VLESS server list: VLESS over WebSocket through the CDN that fronts
 * frontdoor.example, aimed at CDN addresses that answer from this network.
 */
@Singleton
class IranCdnResolver @Inject constructor() {

    companion object {
        private const val TAG = "IranCdnResolver"
    }

    /**
     * Port-80 clean addresses first (WebSocket over TLS to the address itself, no fragmenting),
     * then port-443 clean addresses (TLS with the fronted domain as SNI), then the fronted domain
     * itself, so the list is never empty. Every WebSocket goes over TLS, on port 443.
     */
    suspend fun resolveIranCdnServers(): List<VpnConfig> = coroutineScope {
        // Both probes run concurrently inside coroutineScope; if one throws, the other is
        // cancelled and the whole call throws.
        val clean80 = async { DiagnosticReport.cleanIPs80() }
        val clean443 = async { DiagnosticReport.cleanIPs443() }
        val cdn = ServerConfig.CDN_VLESS
        // Example: clean80 [a] and clean443 [b] give three configs: a with no fronting or
        // fragmenting, b with the base fronting, then the base itself. An address that is in both
        // lists appears twice.
        val servers = clean80.await().map { ip ->
            cdn.copy(serverHost = ip, frontingDomain = null, tlsFragment = false, serverName = "CDN $ip")
        } + clean443.await().map { ip ->
            cdn.copy(serverHost = ip, serverName = "CDN $ip")
        } + cdn
        Log.i(TAG, "CDN servers: ${servers.joinToString { "${it.serverHost}:${it.serverPort}" }}")
        servers
    }
}
