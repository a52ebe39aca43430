package com.talrario.android.ui.screen

import android.content.Context
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.viewmodel.MainViewModel

// Double VPN always runs over VLESS Reality, so the protocol is reported as such once the switch is applied.
internal fun onDoubleVpnChanged(
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit,
    enabled: Boolean
) {
    model.setDoubleVpn(enabled) {
        onProtocolChanged(VpnProtocol.VLESS_REALITY)
    }
}

internal fun onConnectClick(
    onClick: () -> Unit,
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit
) {
    onClick()
    model.toggleVpn {
        // The protocol is read inside the callback, so it reflects the state after the toggle.
        onProtocolChanged(model.currentProtocol.value)
    }
}

// Turning "all traffic" on asks first; which prompt is shown depends on whether a Russian server is selected.
internal fun onAllTrafficChanged(
    isAllTrafficEnabled: Boolean,
    context: Context,
    onRuServerSelected: () -> Unit,
    onOtherServerSelected: () -> Unit,
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit,
    protocol: VpnProtocol,
    enabled: Boolean
) {
    // Only switching on from off prompts; every other change turns all traffic off directly.
    if (enabled && !isAllTrafficEnabled) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A missing or null value is treated as "auto".
        val server = prefs.getString("selected_server", "auto") ?: "auto"
        // Plain "ru" or any "ru:"-prefixed selection counts as a Russian server; "auto" and
        // everything else get the other prompt.
        if (server != "ru" && !server.startsWith("ru:")) {
            onOtherServerSelected()
        } else {
            onRuServerSelected()
        }
    } else {
        model.setAllTraffic(false) {
            onProtocolChanged(protocol)
        }
    }
}

internal fun onSwitchProtocol(
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit
) {
    model.switchProtocol {
        onProtocolChanged(model.currentProtocol.value)
    }
}
