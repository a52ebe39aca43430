/*
 * Builds the built-in VPN server catalogue. A private list of locations is mapped, per protocol,
 * into VpnConfig lists. Each list shares one credential set and stores the city as serverName.
 * allServers picks the list for a protocol. The lookup helpers then filter it, either by the
 * region's preferred city or by a picker id made of a country code and an optional city. Servers
 * are matched to locations by host. Every list is non-empty, which primaryConfigForRegion relies
 * on for its first-server fallback.
 */
package com.talrario.android.config

import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

/**
 * Built-in server list. DynamicServerResolver falls back to it when the credentials API has no
 * servers for a protocol; AmneziaWG and Cloak+OpenVPN always use it. serverName holds the city,
 * which the resolver's region ranking and country matching read.
 */
object ServerConfig {

    /** One server location; [country] is the lower-case ISO code the server picker uses. */
    private class Location(val city: String, val country: String, val host: String)

    /**
     * Moscow and St. Petersburg share a country code, so a plain "ru" picker id selects both. Each
     * location has its own host, and serversForCountry relies on that to map a location back to
     * its servers.
     */
    private val ST_PETERSBURG = Location("St. Petersburg", "ru", "203.0.113.16")
    private val MOSCOW = Location("Moscow", "ru", "203.0.113.86")
    private val HELSINKI = Location("Helsinki", "fi", "203.0.113.10")
    private val PRAGUE = Location("Prague", "cz", "203.0.113.20")
    private val FRANKFURT = Location("Frankfurt", "de", "203.0.113.21")
    private val AMSTERDAM = Location("Amsterdam", "nl", "203.0.113.23")
    private val HONG_KONG = Location("Hong Kong", "hk", "198.51.100.30")
    /**
     * A location missing from this list can never be returned by serversForCountry, even when a
     * protocol list uses it.
     */
    private val LOCATIONS = listOf(ST_PETERSBURG, MOSCOW, HELSINKI, PRAGUE, FRANKFURT, AMSTERDAM, HONG_KONG)

    // Shared built-in credentials, one set per protocol.
    private const val HY2_PASSWORD = "b0a6cf0127942284-hy2"
    private const val TROJAN_PASSWORD = "b0a6cf0127942284-trojan"
    private const val VLESS_UUID = "7e0bb8aa-3317-4b05-aa42-9312eadec26c"
    private const val REALITY_PUBLIC_KEY = "YruxX5RJr_pRFbm_AAXaGgmb0klI1bBDrXJrEksSxG0"
    private const val REALITY_SHORT_ID = "b0a6cf01"
    private const val REALITY_SNI = "www.microsoft.com"
    private const val AWG_CLIENT_PRIVATE_KEY = "d6sl2oacNPdvgSCRWj9tvxK+VB6I7L9Y3iZJVox37pS="
    private const val AWG_SERVER_PUBLIC_KEY = "+tIrrO1ZCEnYWppSvYGZJjQ9KAysWUg1sHwwdUyvTRk="
    private const val AWG_PRESHARED_KEY = "eG7t0IfAAoktLndvvTWLaQNLSFDhN0POmz8BqUgm4Rc="
    private const val CLOAK_PUBLIC_KEY = "OZchurwwzDhI+A4Z8HW8EakvGTLSdpYp5ZqLFpqRqF8="
    private const val CLOAK_UID = "XfK31XODn7y4VPGYNtblx73s"

    /**
     * There is no Hysteria2 server in Moscow. The host itself is used as SNI, and no port is
     * passed, so VpnConfig's default applies.
     */
    val HYSTERIA2_SERVERS: List<VpnConfig> =
        listOf(ST_PETERSBURG, HELSINKI, PRAGUE, FRANKFURT, AMSTERDAM, HONG_KONG).map {
            VpnConfig(serverHost = it.host, protocol = VpnProtocol.HYSTERIA2, password = HY2_PASSWORD,
                sni = it.host, serverName = it.city)
        }

    /**
     * Each pair is a location and its port: Helsinki listens on 2443, the rest on 443. All entries
     * share one UUID, Reality key, short id and SNI.
     */
    val VLESS_REALITY_SERVERS: List<VpnConfig> =
        listOf(MOSCOW to 443, HELSINKI to 2443, PRAGUE to 443, FRANKFURT to 443, AMSTERDAM to 443, HONG_KONG to 443)
            .map { (loc, port) ->
                VpnConfig(serverHost = loc.host, serverPort = port, protocol = VpnProtocol.VLESS_REALITY,
                    uuid = VLESS_UUID, sni = REALITY_SNI, realityPublicKey = REALITY_PUBLIC_KEY,
                    realityShortId = REALITY_SHORT_ID, serverName = loc.city)
            }

    /**
     * Trojan has no St. Petersburg or Prague server, and Helsinki uses 8443. The SNI is the same
     * name the Reality servers use.
     */
    val TROJAN_SERVERS: List<VpnConfig> =
        listOf(MOSCOW to 443, HELSINKI to 8443, FRANKFURT to 443, AMSTERDAM to 443, HONG_KONG to 443)
            .map { (loc, port) ->
                VpnConfig(serverHost = loc.host, serverPort = port, protocol = VpnProtocol.TROJAN,
                    password = TROJAN_PASSWORD, sni = REALITY_SNI, serverName = loc.city)
            }

    /** XrayEngine's WireGuard builder reads password (client key) and uuid (server key). */
    val AMNEZIAWG_SERVERS: List<VpnConfig> =
        listOf(ST_PETERSBURG, HELSINKI, PRAGUE, FRANKFURT, HONG_KONG).map {
            // All AmneziaWG servers use port 51820 with one shared key pair, preshared key and
            // tunnel address. The keys are set twice: in the awg fields that AmneziaWGEngine
            // reads, and in password and uuid for the xray WireGuard builder.
            VpnConfig(serverHost = it.host, serverPort = 51820, protocol = VpnProtocol.AMNEZIAWG,
                password = AWG_CLIENT_PRIVATE_KEY, uuid = AWG_SERVER_PUBLIC_KEY,
                awgPrivateKey = AWG_CLIENT_PRIVATE_KEY, awgPublicKey = AWG_SERVER_PUBLIC_KEY,
                awgPresharedKey = AWG_PRESHARED_KEY, awgClientAddress = "10.0.0.2/32", serverName = it.city)
        }

    /** Cloak servers in Russia; 203.0.113.16 is the primary. */
    val CLOAK_OPENVPN_SERVERS: List<VpnConfig> = listOf(ST_PETERSBURG, MOSCOW).map {
        // Cloak entries take the Reality SNI as the Cloak server name. No port is given, so
        // CloakEngine's -p argument gets the VpnConfig default.
        VpnConfig(serverHost = it.host, protocol = VpnProtocol.CLOAK_OPENVPN, password = HY2_PASSWORD,
            cloakPublicKey = CLOAK_PUBLIC_KEY, cloakUid = CLOAK_UID, cloakServerName = REALITY_SNI,
            serverName = it.city)
    }

    /**
     * VLESS over WebSocket through the CDN that fronts frontdoor.example (Iran). IranCdnResolver
     * points copies of it at clean CDN addresses.
     */
    val CDN_VLESS = VpnConfig(
        serverHost = "frontdoor.example", protocol = VpnProtocol.VLESS_REALITY, uuid = VLESS_UUID,
        sni = "frontdoor.example", serverName = "CDN", transport = "ws", wsPath = "/cdn-ws",
        wsHost = "frontdoor.example", frontingDomain = "frontdoor.example", tlsFragment = true,
    )

    /** City tried first for each region, as in the resolver's region ranking. */
    private val PRIMARY_CITY = mapOf(
        UserRegion.RUSSIA to PRAGUE.city,
        UserRegion.CHINA to HONG_KONG.city,
        UserRegion.IRAN to FRANKFURT.city,
        UserRegion.CENTRAL_ASIA to PRAGUE.city,
        UserRegion.OTHER to PRAGUE.city,
    )

    /** AUTO connects over Hysteria2 (it shares the Hysteria2 API name and xray builder). */
    fun allServers(protocol: VpnProtocol): List<VpnConfig> = when (protocol) {
        // The when is an expression with no else, so adding a VpnProtocol value requires a new
        // branch here.
        VpnProtocol.HYSTERIA2, VpnProtocol.AUTO -> HYSTERIA2_SERVERS
        VpnProtocol.VLESS_REALITY -> VLESS_REALITY_SERVERS
        VpnProtocol.TROJAN -> TROJAN_SERVERS
        VpnProtocol.AMNEZIAWG -> AMNEZIAWG_SERVERS
        VpnProtocol.CLOAK_OPENVPN -> CLOAK_OPENVPN_SERVERS
    }

    /** The region's preferred city for [protocol], or the protocol's first server. */
    fun primaryConfigForRegion(protocol: VpnProtocol, region: UserRegion): VpnConfig {
        // Example: AMNEZIAWG for IRAN looks for Frankfurt, which that list lacks, so the first
        // entry (St. Petersburg) is returned. HYSTERIA2 for CHINA finds Hong Kong. A region
        // missing from PRIMARY_CITY gives null, which matches no serverName.
        val all = allServers(protocol)
        return all.firstOrNull { it.serverName == PRIMARY_CITY[region] } ?: all.first()
    }

    /**
     * Selects both Russian cities, then keeps whichever of them the protocol has. For Hysteria2
     * that is only St. Petersburg.
     */
    fun russiaServers(protocol: VpnProtocol): List<VpnConfig> = serversForCountry("ru", protocol)

    /**
     * Servers of [country], given as a picker id: a country code ("de") or code and city
     * ("de:Frankfurt").
     */
    fun serversForCountry(country: String, protocol: VpnProtocol): List<VpnConfig> {
        // Example: "DE:frankfurt" gives code "de" and city "frankfurt", which matches Frankfurt
        // ignoring case. "ru" has no colon, so the city is empty and every Russian location
        // qualifies.
        val code = country.substringBefore(':').lowercase()
        val city = country.substringAfter(':', "")
        val hosts = LOCATIONS.filter { it.country == code && (city.isEmpty() || it.city.equals(city, ignoreCase = true)) }
            .map { it.host }
        // The result keeps the protocol list's order, not the LOCATIONS order. An unknown code or
        // city gives an empty list.
        return allServers(protocol).filter { it.serverHost in hosts }
    }
}
