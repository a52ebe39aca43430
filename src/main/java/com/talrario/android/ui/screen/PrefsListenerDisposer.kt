/*
 * Unregisters a preferences change listener when its DisposableEffect leaves composition. Until
 * then it holds a strong reference to the listener, which keeps the listener registered and
 * reachable.
 */
package com.talrario.android.ui.screen

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect so the preferences listener is unregistered when the effect
 * leaves composition.
 */
internal class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
