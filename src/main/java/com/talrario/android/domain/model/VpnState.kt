/*
 * Models the connection lifecycle as one sealed type, so an exhaustive when must handle all six
 * states.
 */
package com.talrario.android.domain.model

/**
 * Domain-level VPN connection states.
 */
sealed class VpnState {
    object Disconnected : VpnState()
    object Connecting : VpnState()
    object Disconnecting : VpnState()
    object WaitingForNetwork : VpnState()
    /**
     * Data-class equality includes sessionStartMs, which defaults to construction time, so two
     * Connected values for the same server differ.
     */
    data class Connected(
        val protocol: VpnProtocol,
        val serverName: String,
        val sessionStartMs: Long = System.currentTimeMillis()
    ) : VpnState()
    data class Error(
        val reason: VpnFailReason,
        val message: String
    ) : VpnState()
}
