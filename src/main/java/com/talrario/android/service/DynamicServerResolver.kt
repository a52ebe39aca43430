package com.talrario.android.service

import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.data.repository.CredentialProvider
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Dynamic server resolver with health-aware failover.
 *
 * Combines:
 *   1. API server credentials (CredentialProvider)
 *   2. Hardcoded fallback server configs (ServerConfig)
 *   3. Iranian CDN endpoints (IranCdnResolver)
 *   4. Server health data (ServerHealthClient)
 *
 * Prefers servers that are not blocked and have the requested protocol enabled,
 * sorted by health-aware priority.
 */
@Singleton
class DynamicServerResolver @Inject constructor(
    private val credentialProvider: CredentialProvider,
    private val iranCdnResolver: IranCdnResolver,
    private val serverHealthClient: ServerHealthClient
) {

    companion object {
        private const val TAG = "DynamicServerResolver"
    }

    /**
     * Get servers for a given protocol, region, and optional user-selected country.
     * When selectedCountry is not "auto", servers for that country are preferred.
     */
    suspend fun getServers(
        protocol: VpnProtocol,
        region: UserRegion,
        selectedCountry: String = "auto"
    ): List<VpnConfig> {
        // Refresh health data before filtering
        serverHealthClient.getHealthData()

        // Iran VLESS uses CDN resolution
        if (region == UserRegion.IRAN && protocol == VpnProtocol.VLESS_REALITY && selectedCountry == "auto") {
            // The CDN result is returned as is, without the health filter applied below.
            return iranCdnResolver.resolveIranCdnServers()
        }

        // AmneziaWG: always use hardcoded configs
        if (protocol == VpnProtocol.AMNEZIAWG) {
            val servers = if (selectedCountry == "auto") {
                val primary = ServerConfig.primaryConfigForRegion(protocol, region)
                val all = ServerConfig.allServers(protocol)
                // The primary config comes first, and the filter keeps it from appearing twice.
                listOf(primary) + all.filter { it != primary }
            } else {
                when (selectedCountry) {
                    "ru" -> ServerConfig.russiaServers(protocol)
                    else -> ServerConfig.serversForCountry(selectedCountry, protocol)
                }
            }
            Log.d(TAG, "Hardcoded (${protocol.name}): ${servers.size} servers — skipping API")
            return filterByHealth(servers)
        }

        // Cloak+OpenVPN: always use the hardcoded Cloak servers
        if (protocol == VpnProtocol.CLOAK_OPENVPN) {
            val allServers = ServerConfig.CLOAK_OPENVPN_SERVERS

            if (selectedCountry == "auto") {
                val primaryHost = "203.0.113.16"

                val primary = allServers.filter { it.serverHost == primaryHost }
                val secondary = allServers.filter { it.serverHost != primaryHost }

                val sorted = if (region == UserRegion.RUSSIA || region == UserRegion.CENTRAL_ASIA) {
                    primary + secondary
                } else {
                    primary + secondary
                }

                val result = sorted.take(3)
                Log.d(TAG, "CloakOpenVPN: auto, region=$region — ${result.size} servers (first=${result.firstOrNull()?.serverName})")
                return result
            }

            // For specific country selection, try to match by server name
            val matching = allServers.filter { config ->
                config.serverName.contains("Petersburg", ignoreCase = true) && selectedCountry == "ru" ||
                config.serverName.contains("Prague", ignoreCase = true) && selectedCountry.startsWith("cz") ||
                config.serverName.contains("Helsinki", ignoreCase = true) && selectedCountry == "fi" ||
                config.serverName.contains("Frankfurt", ignoreCase = true) && selectedCountry == "de" ||
                config.serverName.contains("Amsterdam", ignoreCase = true) && selectedCountry == "nl" ||
                config.serverName.contains("Belgrade", ignoreCase = true) && selectedCountry == "rs" ||
                config.serverName.contains("Singapore", ignoreCase = true) && selectedCountry == "sg" ||
                config.serverName.contains("Hong Kong", ignoreCase = true) && selectedCountry == "hk" ||
                config.serverName.contains("New York", ignoreCase = true) && selectedCountry == "us" ||
                config.serverHost == selectedCountry
            }

            // In each clause above, && binds tighter than ||, so each line pairs one city with one
            // country code. A host equal to selectedCountry also matches. Matches are returned
            // without health filtering.
            if (matching.isNotEmpty()) {
                Log.d(TAG, "CloakOpenVPN: country=$selectedCountry → ${matching.size} matching Cloak servers")
                return matching
            }

            // No match for selected country — return all, ordered by region
            val others = allServers.filter { it.serverHost != "203.0.113.16" }
            val primary = allServers.filter { it.serverHost == "203.0.113.16" }
            Log.d(TAG, "CloakOpenVPN: no match for $selectedCountry, using all ${allServers.size} servers")
            return if (region == UserRegion.RUSSIA) others + primary else primary + others
        }

        // Try to get servers from API cache first
        val apiServers = try {
            // A null or empty cache, or no convertible entry, yields null. That routes to the
            // hardcoded list below, as does any exception thrown here.
            val all = credentialProvider.getServers()
            if (!all.isNullOrEmpty()) {
                val protocolName = protocolToApiName(protocol)
                val filtered = all.filter { it.protocol == protocolName }
                    .mapNotNull { convertToVpnConfig(it, protocol) }
                if (filtered.isNotEmpty()) {
                    Log.i(TAG, "API cache: ${filtered.size} servers for $protocol")
                    filtered
                } else null
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "API fetch failed, using hardcoded: ${e.message}")
            null
        }

        // API servers are sorted by region; otherwise fall back to hardcoded servers
        val servers = if (apiServers != null) {
            sortByRegion(apiServers, region, selectedCountry)
        } else {
            val hardcoded = if (selectedCountry == "auto") {
                val primary = ServerConfig.primaryConfigForRegion(protocol, region)
                val all = ServerConfig.allServers(protocol)
                listOf(primary) + all.filter { it != primary }
            } else {
                when (selectedCountry) {
                    "ru" -> ServerConfig.russiaServers(protocol)
                    else -> ServerConfig.serversForCountry(selectedCountry, protocol)
                }
            }
            Log.d(TAG, "Hardcoded: ${hardcoded.size} servers for $protocol")
            hardcoded
        }

        // Health-aware filtering: exclude blocked servers and servers without this protocol
        val protocolName = protocolToApiName(protocol)
        // Blocked hosts are dropped first, then hosts whose health data marks this protocol
        // unavailable. sortedByDescending is stable, so hosts with equal priority keep the region
        // order that sortByRegion or the hardcoded list gave them.
        val healthy = servers.filter { server ->
            if (serverHealthClient.isBlocked(server.serverHost)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} (blocked)")
                return@filter false
            }
            if (!serverHealthClient.isProtocolAvailable(server.serverHost, protocolName)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} for $protocolName (unavailable)")
                return@filter false
            }
            true
        }.sortedByDescending { server ->
            serverHealthClient.getPriority(server.serverHost)
        }

        // Return filtered list or full list if all filtered out
        return healthy.ifEmpty { servers }
    }

    /**
     * Filter a list of servers by health criteria and sort by priority, highest first.
     */
    private fun filterByHealth(servers: List<VpnConfig>): List<VpnConfig> {
        // The protocol name comes from the first server. An empty list falls back to the AmneziaWG
        // name, which matches the only caller.
        val protocolName = protocolToApiName(
            servers.firstOrNull()?.protocol ?: VpnProtocol.AMNEZIAWG
        )
        val healthy = servers.filter { server ->
            if (serverHealthClient.isBlocked(server.serverHost)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} (blocked)")
                return@filter false
            }
            if (!serverHealthClient.isProtocolAvailable(server.serverHost, protocolName)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} for $protocolName (unavailable)")
                return@filter false
            }
            true
        }.sortedByDescending { server ->
            serverHealthClient.getPriority(server.serverHost)
        }
        // If every server was filtered out, the unfiltered list is returned, so a non-empty input
        // never yields an empty result.
        return healthy.ifEmpty { servers }
    }

    /**
     * Convert an API ServerCredential to a VpnConfig.
     * Returns null for unsupported protocols or missing required credentials.
     */
    private fun convertToVpnConfig(
        cred: CredentialProvider.ServerCredential,
        protocol: VpnProtocol
    ): VpnConfig? {
        // Any exception while building a config is logged and turns into null, so one malformed
        // credential does not discard the rest of the API list.
        return try {
            when (protocol) {
                // The `?: return null` inside an argument returns from convertToVpnConfig itself,
                // so a credential with no password is dropped by mapNotNull rather than built with
                // a null.
                VpnProtocol.HYSTERIA2 -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.HYSTERIA2,
                    password = cred.credentials["password"]?.toString() ?: return null,
                    sni = cred.host,
                    serverName = cred.city
                )
                // uuid and publicKey are required. A missing shortId becomes an empty string and a
                // missing sni gets a fixed default.
                VpnProtocol.VLESS_REALITY -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.VLESS_REALITY,
                    uuid = cred.credentials["uuid"]?.toString() ?: return null,
                    realityPublicKey = cred.credentials["publicKey"]?.toString() ?: return null,
                    realityShortId = cred.credentials["shortId"]?.toString() ?: "",
                    sni = cred.credentials["sni"]?.toString() ?: "www.microsoft.com",
                    serverName = cred.city
                )
                VpnProtocol.TROJAN -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.TROJAN,
                    password = cred.credentials["password"]?.toString() ?: return null,
                    sni = cred.credentials["sni"]?.toString() ?: "www.microsoft.com",
                    serverName = cred.city
                )
                // Cloak and AmneziaWG return from getServers before the API path. AUTO maps to
                // "hysteria2" in protocolToApiName but converts to null here, so every match is
                // dropped and AUTO always ends on the hardcoded list.
                VpnProtocol.CLOAK_OPENVPN -> null
                VpnProtocol.AMNEZIAWG -> null
                VpnProtocol.AUTO -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to convert ${cred.host}:${cred.port} (${cred.protocol}): ${e.message}")
            null
        }
    }

    /**
     * Sort servers: preferred locations first based on region.
     * When the user selected a country, keep only that country's servers.
     */
    private fun sortByRegion(
        servers: List<VpnConfig>,
        region: UserRegion,
        selectedCountry: String
    ): List<VpnConfig> {
        // If user manually selected a country, filter to ONLY that country's servers
        if (selectedCountry != "auto") {
            // From getServers the API list is never empty here, so the HYSTERIA2 default applies
            // only to other callers.
            val protocol = servers.firstOrNull()?.protocol ?: VpnProtocol.HYSTERIA2
            val hardcodedServers = ServerConfig.serversForCountry(selectedCountry, protocol)
            val hardcodedHosts = hardcodedServers
                .map { it.serverHost }.toSet()
            // API entries are matched to the selected country by host, using the host set of the
            // hardcoded servers for that country.
            val filtered = servers.filter { it.serverHost in hardcodedHosts }

            // If API filtered to empty, return hardcoded servers for this country
            return if (filtered.isNotEmpty()) {
                filtered
            } else if (hardcodedServers.isNotEmpty()) {
                Log.i(TAG, "sortByRegion: API has no servers for $selectedCountry, using ${hardcodedServers.size} hardcoded")
                hardcodedServers
            } else {
                Log.w(TAG, "sortByRegion: no servers found for $selectedCountry, returning all ${servers.size}")
                servers
            }
        }

        // Auto selection skips the Cloak hosts and Russian locations
        val nonCloak = servers.filter { server ->
            server.serverHost != "203.0.113.16" &&
            server.serverHost != "203.0.113.86" &&
            !server.serverName.contains("Petersburg", ignoreCase = true) &&
            !server.serverName.contains("Moscow", ignoreCase = true)
        }
        // If excluding those hosts and Russian cities leaves nothing, all servers stay candidates.
        val candidates = nonCloak.ifEmpty { servers }
        // Preferred locations per region, in order
        val preferredCities = when (region) {
            UserRegion.RUSSIA -> listOf("Prague", "Amsterdam", "Belgrade", "Helsinki", "Frankfurt")
            UserRegion.CHINA -> listOf("Hong Kong", "Singapore", "Tokyo")
            UserRegion.IRAN -> listOf("Frankfurt", "Amsterdam", "Helsinki")
            UserRegion.CENTRAL_ASIA -> listOf("Prague", "Helsinki", "Frankfurt", "Amsterdam")
            UserRegion.OTHER -> listOf("Prague", "Amsterdam", "Helsinki", "Frankfurt")
        }

        // Rank is the index of the first preferred city found in the server name, and unmatched
        // servers rank Int.MAX_VALUE so they go last. For RUSSIA, "Prague" ranks 0, "Amsterdam"
        // ranks 1 and "Tokyo" ranks last. sortedWith is stable, so equal ranks keep their input
        // order.
        return candidates.sortedWith(Comparator { a, b ->
            val aIdx = preferredCities.indexOfFirst { a.serverName.contains(it, ignoreCase = true) }
            val bIdx = preferredCities.indexOfFirst { b.serverName.contains(it, ignoreCase = true) }
            val aRank = if (aIdx == -1) Int.MAX_VALUE else aIdx
            val bRank = if (bIdx == -1) Int.MAX_VALUE else bIdx
            aRank.compareTo(bRank)
        })
    }

    /**
     * AUTO shares the Hysteria2 API name.
     */
    private fun protocolToApiName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.HYSTERIA2 -> "hysteria2"
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.AMNEZIAWG -> "amneziawg"
        VpnProtocol.CLOAK_OPENVPN -> "cloak"
        VpnProtocol.AUTO -> "hysteria2"
    }

    /**
     * Get available servers for a specific server IP from the API cache,
     * falling back to hardcoded servers with that IP.
     */
    suspend fun getServersForIp(
        protocol: VpnProtocol,
        serverIp: String
    ): List<VpnConfig> {
        // Any exception is swallowed into an empty list, which falls through to the hardcoded
        // servers with the same host. The result is empty if neither source has that IP.
        val apiServers = try {
            val all = credentialProvider.getServers()
            if (all.isNullOrEmpty()) {
                emptyList()
            } else {
                val protocolName = protocolToApiName(protocol)
                all.filter { it.host == serverIp && it.protocol == protocolName }
                    .mapNotNull { convertToVpnConfig(it, protocol) }
            }
        } catch (e: Exception) {
            emptyList()
        }

        // If API returned results for this IP, use those
        if (apiServers.isNotEmpty()) return apiServers

        // Fallback to hardcoded servers for this IP
        return ServerConfig.allServers(protocol)
            .filter { it.serverHost == serverIp }
    }
}
