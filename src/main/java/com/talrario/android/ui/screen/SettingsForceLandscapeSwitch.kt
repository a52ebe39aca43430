/*
 * Shows a scaled-down switch for the force-landscape setting; each flip saves the value through
 * the view model and then sets the hosting Activity's requested orientation, landscape when on and
 * portrait when off.
 */
package com.talrario.android.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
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
fun SettingsForceLandscapeSwitch(
    viewModel: SettingsViewModel,
    context: Context,
    settings: State<AppSettings>
) {
    val checked = settings.value.forceLandscape
    
    // Keyed on both viewModel and context, so a new context yields a lambda that unwraps that
    // context.
    val onCheckedChange = remember(viewModel, context) {
        { value: Boolean ->
            viewModel.setForceLandscape(value)
            // Unwrap the context until the hosting Activity is found
            var ctx = context
            // If no Activity is found, the cast below yields null, so only the saved setting
            // changes and the orientation stays as it was.
            while (ctx is ContextWrapper && ctx !is Activity) {
                ctx = ctx.baseContext
            }
            (ctx as? Activity)?.requestedOrientation =
                if (!value) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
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
