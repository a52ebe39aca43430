/*
 * Renders one status line for the main screen from a VpnState, and only in the connected state.
 * The text is the protocol label plus, optionally, the server name, and its padding and text size
 * scale with the caller's spacing and font factors.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.domain.model.VpnState

/**
 * While connected, the protocol in use and, when [showServerInfo], the server ("HY2 · Helsinki").
 * Shows nothing in any other state.
 */
@Composable
fun ServerInfoRow(vpnState: VpnState, fontScale: Float, spacingScale: Float, showServerInfo: Boolean) {
    if (vpnState !is VpnState.Connected) return
    // A blank server name drops the separator as well, so the row never ends in a dangling "·".
    // With showServerInfo false the row is just the protocol label.
    val server = if (showServerInfo && vpnState.serverName.isNotBlank()) " · ${vpnState.serverName}" else ""
    Text(
        protocolLabel(vpnState.protocol) + server,
        modifier = Modifier.padding(vertical = (4 * spacingScale).dp),
        color = Color(0xFF00D97E),
        fontSize = (12 * fontScale).sp
    )
}
