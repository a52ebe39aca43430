/*
 * Maps each protocol to its short label and draws an outlined green button. The button shows the
 * active protocol's label and reports taps to the caller, who steps to the next protocol.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.domain.model.VpnProtocol

/** Short protocol name as the main and settings screens show it. */
internal fun protocolLabel(protocol: VpnProtocol): String = when (protocol) {
    // The when has no else, so each protocol needs a label here.
    VpnProtocol.AUTO -> "АВТО"
    VpnProtocol.HYSTERIA2 -> "HY2"
    VpnProtocol.AMNEZIAWG -> "AWG"
    VpnProtocol.VLESS_REALITY -> "VLESS"
    VpnProtocol.TROJAN -> "TROJAN"
    VpnProtocol.CLOAK_OPENVPN -> "CLOAK"
}

/**
 * Steps to the next protocol of the cycle. The label names the connected protocol when there is
 * one, else the chosen one; while [switching] it says so. No taps while [busy] or [switching].
 */
@Composable
fun ProtocolSwitchButton(
    current: VpnProtocol,
    connected: VpnProtocol?,
    busy: Boolean,
    switching: Boolean,
    onClick: () -> Unit
) {
    // The button is disabled while busy or switching, so a tap cannot start a second switch over a
    // running one.
    OutlinedButton(
        onClick = onClick,
        enabled = !busy && !switching,
        border = BorderStroke(1.dp, Color(0xFF00D97E).copy(alpha = 0.6f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF00D97E))
    ) {
        // The connected protocol wins over the chosen one. With AUTO chosen and HY2 connected the
        // button reads "Протокол: HY2"; with nothing connected it reads "Протокол: АВТО".
        Text(if (switching) "Смена протокола…" else "Протокол: ${protocolLabel(connected ?: current)}", fontSize = 12.sp)
    }
}
