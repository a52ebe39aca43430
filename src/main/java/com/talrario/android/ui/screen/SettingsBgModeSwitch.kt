/*
 * Shows a scaled-down switch that picks between two background modes, stored as the strings
 * "pattern" and "matrix", reading the current mode from settings and writing changes through
 * setBgMode.
 */
package com.talrario.android.ui.screen

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.ui.viewmodel.AppSettings
import com.talrario.android.ui.viewmodel.SettingsViewModel

@Composable
fun SettingsBgModeSwitch(
    viewModel: SettingsViewModel,
    settings: State<AppSettings>
) {
    // pattern == true, matrix == false
    val checked = settings.value.bgMode == "pattern"
    
    // Any bgMode other than "pattern" reads as off, but turning the switch off always writes
    // "matrix".
    val onCheckedChange = remember(viewModel) {
        { value: Boolean -> viewModel.setBgMode(if (value) "pattern" else "matrix") }
    }
    
    // Scaled to 70% only when drawn; graphicsLayer leaves the switch's layout size unchanged.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f },
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f)
        )
    )
}
