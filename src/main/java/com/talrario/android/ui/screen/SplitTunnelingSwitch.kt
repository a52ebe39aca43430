/*
 * Draws a Material 3 switch at 70 percent scale for the split-tunneling flag in the settings state
 * and forwards each change to the settings view model.
 */
package com.talrario.android.ui.screen

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

import com.talrario.android.ui.viewmodel.AppSettings
import com.talrario.android.ui.viewmodel.SettingsViewModel

/**
 * Split Tunneling toggle
 */
@Composable
internal fun SplitTunnelingSwitch(viewModel: SettingsViewModel, settingsState: State<AppSettings>) {
    // The delegate reads settingsState during composition, so each new AppSettings value
    // recomposes this switch.
    val settings by settingsState
    // The switch is controlled: the checked value always comes from settings, never from a local
    // toggle.
    Switch(
        checked = settings.splitTunnelingEnabled,
        onCheckedChange = { viewModel.setSplitTunneling(it) },
        modifier = Modifier.graphicsLayer {
            // The scale affects only rendering, so the switch keeps its full unscaled layout
            // space.
            scaleX = 0.7f
            scaleY = 0.7f
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        ),
    )
}
