/*
 * Lists the causes that a failed VPN connection can report.
 */
package com.talrario.android.domain.model

enum class VpnFailReason {
    TIMEOUT,
    SERVER_UNREACHABLE,
    AUTH_FAILED,
    ALL_PROTOCOLS_FAILED,
    UNKNOWN
}
