/*
 * The factory builds a controller on the application context. enableTethering sets STARTING and
 * asks the OS. The callback then moves the state to ACTIVE with the reservation, to FAILED, or to
 * IDLE when the OS stops the hotspot. disableTethering closes the reservation and returns to IDLE
 * at any time, and a late onStarted then closes what it receives. The callback runs on the main
 * thread; enable and disable run on the caller's thread.
 */
package com.talrario.android.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TetheringControllerFactory {
    /**
     * Uses applicationContext, so the controller never keeps an Activity alive.
     */
    fun create(context: Context): TetheringController =
        TetheringController(context.applicationContext)
}

/**
 * Starts and stops the device's hotspot through the platform's local-only hotspot API
 * ([WifiManager.startLocalOnlyHotspot]). The start is asynchronous: the OS answers through
 * [WifiManager.LocalOnlyHotspotCallback], and [stateFlow] follows it. The public API lets the OS
 * choose the SSID and password, so [actualConfig] carries what the OS reports in the reservation.
 */
class TetheringController(private val context: Context) {
    companion object {
        private const val TAG = "TetheringController"
    }

    /**
     * Null on devices without Wi-Fi; enableTethering turns that case into FAILED.
     */
    private val wifiManager = context.getSystemService(WifiManager::class.java)

    private val _state = MutableStateFlow(TetheringState.IDLE)
    val stateFlow: StateFlow<TetheringState> = _state.asStateFlow()

    private val _actualConfig = MutableStateFlow<HotspotConfig?>(null)
    val actualConfig: StateFlow<HotspotConfig?> = _actualConfig.asStateFlow()

    /**
     * Held while ACTIVE; closing it ends the hotspot.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    private val callback = object : WifiManager.LocalOnlyHotspotCallback() {
        override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
            if (_state.value != TetheringState.STARTING) {
                // disableTethering() came before the OS answered
                res.close()
                return
            }
            reservation = res
            _actualConfig.value = res.toHotspotConfig()
            _state.value = TetheringState.ACTIVE
            Log.i(TAG, "Local-only hotspot started: SSID=${_actualConfig.value?.ssid}")
        }

        // The OS ended the hotspot, so the state goes back to IDLE rather than FAILED.
        override fun onStopped() {
            Log.i(TAG, "Local-only hotspot stopped by the system")
            reservation = null
            _actualConfig.value = null
            _state.value = TetheringState.IDLE
        }

        override fun onFailed(reason: Int) {
            Log.e(TAG, "Local-only hotspot failed, reason=$reason")
            reservation = null
            _actualConfig.value = null
            _state.value = TetheringState.FAILED
        }
    }

    /**
     * Asks the OS to start the hotspot. [config] is the app's request; the OS may use its own
     * SSID and password (see [actualConfig]). Returns false if the OS refused the request at once.
     */
    fun enableTethering(config: HotspotConfig): Boolean {
        // A second call while the hotspot is starting or running does nothing and reports true.
        if (_state.value == TetheringState.ACTIVE || _state.value == TetheringState.STARTING) return true
        Log.i(TAG, "Requesting local-only hotspot (requested SSID=${config.ssid})")
        // Set before the request, so onStarted, which accepts only in STARTING, finds it.
        _state.value = TetheringState.STARTING
        return try {
            checkNotNull(wifiManager) { "no Wi-Fi on this device" }
                .startLocalOnlyHotspot(callback, Handler(Looper.getMainLooper()))
            true
        } catch (e: Exception) {
            // SecurityException without the Wi-Fi/location permission, IllegalStateException
            // while a request of this app is outstanding or without Wi-Fi
            Log.e(TAG, "startLocalOnlyHotspot refused: ${e.message}")
            _state.value = TetheringState.FAILED
            false
        }
    }

    /**
     * Works in any state; during STARTING it makes the late onStarted close the reservation.
     */
    fun disableTethering() {
        reservation?.close()
        reservation = null
        _actualConfig.value = null
        _state.value = TetheringState.IDLE
    }

    /** Re-reads the SSID/password of the running hotspot from the OS reservation. */
    fun refreshConfig() {
        // Null when no hotspot is running.
        _actualConfig.value = reservation?.toHotspotConfig()
    }

    @Suppress("DEPRECATION")
    private fun WifiManager.LocalOnlyHotspotReservation.toHotspotConfig(): HotspotConfig? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            softApConfiguration.let { HotspotConfig(it.ssid ?: "", it.passphrase ?: "", isActive = true) }
        } else {
            wifiConfiguration?.let {
                HotspotConfig(it.SSID?.removeSurrounding("\"") ?: "", it.preSharedKey?.removeSurrounding("\"") ?: "", isActive = true)
            }
        }
}
