/*
 * Shows the kill-switch flag from the settings state as a 70 percent scaled Material 3 switch and
 * passes every tap to the settings view model.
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
 * Kill Switch toggle
 */
@Composable
internal fun KillSwitchSwitch(viewModel: SettingsViewModel, settingsState: State<AppSettings>) {
    // The delegated read ties recomposition to changes in the settings state.
    val settings by settingsState
    // The checked value comes only from settings, so a tap shows no change until setKillSwitch
    // leads to a new AppSettings in the state.
    Switch(
        checked = settings.killSwitchEnabled,
        onCheckedChange = { viewModel.setKillSwitch(it) },
        modifier = Modifier.graphicsLayer {
            // Only the drawn switch shrinks to 70 percent, and its layout footprint stays at the
            // default size.
            scaleX = 0.7f
            scaleY = 0.7f
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        ),
    )
}
