/*
 * Names the tunnel protocols a connection can use, plus AUTO.
 */
package com.talrario.android.domain.model

/**
 * Supported VPN protocols.
 */
enum class VpnProtocol {
    HYSTERIA2,
    VLESS_REALITY,
    TROJAN,
    AMNEZIAWG,
    CLOAK_OPENVPN,
    AUTO
}
