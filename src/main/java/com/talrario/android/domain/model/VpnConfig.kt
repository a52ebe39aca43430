/*
 * Holds one VPN server's connection settings as an immutable value: a host, a port that defaults
 * to 443 and a protocol, plus a group of optional fields for each protocol family. Fields of
 * groups not in use stay null or keep their defaults, so any code reading a group has to handle
 * null.
 */
package com.talrario.android.domain.model

/**
 * serverName defaults to the serverHost passed to the constructor. copy() keeps the current
 * serverName unless one is given, so copying with only a new serverHost leaves serverName at the
 * old host.
 */
data class VpnConfig(
    val serverHost: String,
    val serverPort: Int = 443,
    val protocol: VpnProtocol,

    // Credentials
    val password: String? = null,
    val uuid: String? = null,

    // TLS / Reality
    val sni: String? = null,
    val realityPublicKey: String? = null,
    val realityShortId: String? = null,
    val serverName: String = serverHost,

    // OpenVPN
    val ovpnCa: String? = null,
    val ovpnCert: String? = null,
    val ovpnKey: String? = null,
    val ovpnTlsAuth: String? = null,

    // AmneziaWG
    val awgPrivateKey: String? = null,
    val awgPublicKey: String? = null,
    val awgPresharedKey: String? = null,
    val awgClientAddress: String? = null,
    val awgJc: Int = 4,
    val awgJmin: Int = 50,
    val awgJmax: Int = 1000,
    val awgS1: Int = 71,
    val awgS2: Int = 108,
    val awgH1: Long = 1291467793,
    val awgH2: Long = 1346769896,
    val awgH3: Long = 1975329517,
    val awgH4: Long = 1225498958,

    // Cloak
    val cloakPublicKey: String? = null,
    val cloakUid: String? = null,
    val cloakServerName: String? = null,

    // AllTraffic mode
    val allTrafficMode: Boolean = false,

    // Fronting / WebSocket transport
    val wsPath: String? = null,
    val transport: String? = null,
    val wsHost: String? = null,
    val frontingDomain: String? = null,
    val tlsFragment: Boolean = false,
    val fallbackIPs: List<String>? = null,
)
