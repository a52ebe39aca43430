package com.talrario.android.ui.screen

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters the server-info preferences listener on dispose, so it stops receiving changes.
 */
internal class ServerInfoPrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
