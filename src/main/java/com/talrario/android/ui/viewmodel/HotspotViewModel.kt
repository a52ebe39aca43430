/*
 * Bridges VpnHotspotManager to the UI. It re-exposes the manager's active flag and merges the
 * reported and requested hotspot configs into one flow. For the whole life of the view model it
 * also watches the tethering state and stops the hotspot when the system ends or refuses it.
 * Toggling goes through the manager, and a refused start is reported with a toast shown through
 * the application context. All collection runs in viewModelScope, so it stops when the view model
 * is cleared.
 */
package com.talrario.android.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.service.HotspotConfig
import com.talrario.android.service.TetheringState
import com.talrario.android.service.VpnHotspotManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Hotspot switch of the main and settings screens, over [VpnHotspotManager]. */
@HiltViewModel
class HotspotViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val hotspotManager: VpnHotspotManager,
) : ViewModel() {
    companion object {
        private const val TAG = "HotspotViewModel"
    }

    /**
     * This is the manager's own flow object, so every screen that uses this view model sees the
     * same value.
     */
    val isHotspotActive: StateFlow<Boolean> = hotspotManager.isActive

    /** The SSID and password clients join with: as the OS reports them, else as requested. */
    val hotspotConfig: StateFlow<HotspotConfig?> =
        combine(hotspotManager.actualHotspotConfig, hotspotManager.hotspotConfig) { actual, requested -> actual ?: requested }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The text of the hotspot's Wi-Fi QR code, null while no hotspot is known. */
    fun wifiQrString(): String? = hotspotManager.getWifiQrString()

    /**
     * The manager counts the hotspot as on once the start is initiated; if the OS then refuses
     * or stops it, the manager is stopped too.
     */
    init {
        // Launched from init, so the watcher runs from construction until the view model is
        // cleared.
        viewModelScope.launch {
            // The isActive check means repeated IDLE or FAILED emissions do not call stopHotspot
            // again once the hotspot is already off.
            hotspotManager.tetheringState.collect { state ->
                if ((state == TetheringState.FAILED || state == TetheringState.IDLE) && hotspotManager.isActive.value) {
                    Log.w(TAG, "Tethering is $state — stopping hotspot")
                    hotspotManager.stopHotspot()
                }
            }
        }
    }

    /**
     * Stops the hotspot if it is on, else starts it. When the start is refused, shows the reason
     * and calls [onNeedSystemSettings] so the caller can offer the system hotspot instead.
     */
    fun toggleHotspot(onNeedSystemSettings: () -> Unit = {}) {
        // isActive is read synchronously. Stopping happens at once, without a coroutine; only the
        // start path suspends.
        if (hotspotManager.isActive.value) {
            hotspotManager.stopHotspot()
            return
        }
        viewModelScope.launch {
            // onFailure runs only when startHotspot returns a failed Result.
            hotspotManager.startHotspot().onFailure { e ->
                Log.w(TAG, "Hotspot start refused: ${e.message}")
                // This runs on the main thread, because viewModelScope uses the main dispatcher,
                // and Toast needs the main thread.
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                // Called after the toast, still on the main thread, so the caller's callback can
                // update UI directly.
                onNeedSystemSettings()
            }
        }
    }
}
