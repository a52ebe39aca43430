/*
 * Shows a scaled-down switch bound to the auto-connect flag in the settings state and sends each
 * flip to the view model's setAutoConnect.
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
fun SettingsAutoConnectSwitch(
    viewModel: SettingsViewModel,
    settings: State<AppSettings>
) {
    // The switch is controlled: it moves only after the view model updates this settings state.
    val checked = settings.value.autoConnectEnabled
    
    // Keyed on viewModel so the same lambda is reused across recompositions.
    val onCheckedChange = remember(viewModel) {
        { value: Boolean -> viewModel.setAutoConnect(value) }
    }
    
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
