/*
 * One event type per state change, with next as the single transition function. Connect,
 * Established, Failed and Stopped set their state whatever came before; the other three events
 * depend on the current state.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState

/**
 * Events that move the service's [VpnState]; [VpnForegroundService.applyTransition] applies them
 * through [next].
 */
sealed class VpnEvent {
    object Connect : VpnEvent()
    data class Established(val protocol: VpnProtocol, val serverName: String) : VpnEvent()
    data class Failed(val reason: VpnFailReason, val message: String) : VpnEvent()
    object NetworkLost : VpnEvent()
    object Disconnect : VpnEvent()
    object Stopped : VpnEvent()
    object ReconnectFailed : VpnEvent()

    /**
     * The state after this event. A lost network only matters to a live or starting tunnel, and
     * a reconnect that fails after the user disconnected leaves the state alone.
     */
    fun next(state: VpnState): VpnState = when (this) {
        Connect -> VpnState.Connecting
        is Established -> VpnState.Connected(protocol, serverName)
        is Failed -> VpnState.Error(reason, message)
        /**
         * Example: NetworkLost in Error stays Error, while in Connected it becomes
         * WaitingForNetwork.
         */
        NetworkLost ->
            if (state is VpnState.Connected || state is VpnState.Connecting) VpnState.WaitingForNetwork else state
        /**
         * Disconnect on Disconnected keeps that state, so a repeated disconnect doesn't bring back
         * Disconnecting.
         */
        Disconnect -> if (state is VpnState.Disconnected) state else VpnState.Disconnecting
        Stopped -> VpnState.Disconnected
        /**
         * Example: while Connecting or WaitingForNetwork, a failed reconnect becomes
         * Error(SERVER_UNREACHABLE).
         */
        ReconnectFailed ->
            if (state is VpnState.Disconnected || state is VpnState.Disconnecting) state
            else VpnState.Error(VpnFailReason.SERVER_UNREACHABLE, "Reconnect failed")
    }
}
