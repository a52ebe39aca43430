/*
 * Holds one remembered protocol and builds the try order from it on each call.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnProtocol
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The order in which AUTO tries protocols: the one that last connected first, then the rest in
 * the app's protocol order. What worked belongs to the network it worked on, so the service
 * clears it on a network change or before a reconnect.
 */
@Singleton
class SmartProtocolSelector @Inject constructor() {
    companion object {
        val DEFAULT_ORDER = listOf(
            VpnProtocol.HYSTERIA2,
            VpnProtocol.AMNEZIAWG,
            VpnProtocol.VLESS_REALITY,
            VpnProtocol.TROJAN,
            VpnProtocol.CLOAK_OPENVPN,
        )
    }

    /**
     * Volatile because it is set and read from different coroutines; null means no success yet, or
     * just cleared.
     */
    @Volatile private var lastWorking: VpnProtocol? = null

    /**
     * Example: after recordSuccess(TROJAN) the order is TROJAN, HYSTERIA2, AMNEZIAWG,
     * VLESS_REALITY, CLOAK_OPENVPN. A protocol outside DEFAULT_ORDER would be put first, giving
     * six entries.
     */
    fun protocolOrder(): List<VpnProtocol> =
        lastWorking?.let { listOf(it) + (DEFAULT_ORDER - it) } ?: DEFAULT_ORDER

    fun recordSuccess(protocol: VpnProtocol) {
        lastWorking = protocol
    }

    fun clearCache() {
        lastWorking = null
    }
}
