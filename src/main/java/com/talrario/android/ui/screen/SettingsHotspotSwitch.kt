/*
 * Shows a scaled-down switch that reflects whether the hotspot is active and, on any tap, asks the
 * hotspot view model to toggle it.
 */
package com.talrario.android.ui.screen

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.ui.viewmodel.HotspotViewModel

@Composable
fun SettingsHotspotSwitch(
    hotspotViewModel: HotspotViewModel,
    context: Context,
    isHotspotActive: State<Boolean>
) {
    // The switch moves only when isHotspotActive changes.
    val checked = isHotspotActive.value
    
    // The new value is ignored; toggleHotspot gets a callback that opens the system hotspot
    // settings, and toggleHotspot decides when that callback runs.
    val onCheckedChange = remember(hotspotViewModel, context) {
        { _: Boolean -> 
            hotspotViewModel.toggleHotspot { 
                openSystemHotspotSettings(context) 
            } 
        }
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
