/*
 * Draws a Material 3 switch, shrunk to 70 percent, that mirrors the always-on flag in the settings
 * state and sends each toggle to the settings view model.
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
 * Always-On toggle with interactive state
 */
@Composable
internal fun AlwaysOnSwitch(viewModel: SettingsViewModel, settingsState: State<AppSettings>) {
    // Reading the state through the delegate makes this composable recompose whenever a new
    // AppSettings value arrives.
    val settings by settingsState
    // The switch only shows the stored flag, so the thumb moves only once settingsState delivers
    // the updated value.
    Switch(
        checked = settings.alwaysOnEnabled,
        onCheckedChange = { viewModel.setAlwaysOn(it) },
        modifier = Modifier.graphicsLayer {
            // graphicsLayer scales only the drawing, so the switch still takes its full unscaled
            // layout size.
            scaleX = 0.7f
            scaleY = 0.7f
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        ),
    )
}
