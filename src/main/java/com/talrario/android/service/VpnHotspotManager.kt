/*
 * Controls a hotspot tied to the VPN tunnel. startHotspot checks the plan and builds an SSID and
 * random password, then starts tethering, forwarding with isolation rules, client monitoring and a
 * battery watchdog; stopHotspot undoes these in reverse order. A collector on the service's global
 * VPN state blocks forwarding and tears everything down when the tunnel drops. Active state and
 * config are exposed as state flows.
 */
package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import android.util.Log
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@Singleton
class VpnHotspotManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val licenseRepository: LicenseRepository,
) {
    companion object {
        private const val TAG = "VpnHotspotManager"

        /** Kill-switch: auto-stop hotspot if battery falls below 15%. */
        private const val BATTERY_SHUTDOWN_THRESHOLD = 15

        /** Warn if client count exceeds this limit. */
        private const val MAX_CLIENTS = 10
        private const val BATTERY_WARN_THRESHOLD = 25
    }

    private val tetheringController = TetheringControllerFactory.create(context)
    private val trafficForwarder = TrafficForwarder()
    private val clientMonitor = ClientMonitor()

    // ── State ────────────────────────────────────────────────────────────────

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private val _hotspotConfig = MutableStateFlow<HotspotConfig?>(null)
    val hotspotConfig: StateFlow<HotspotConfig?> = _hotspotConfig.asStateFlow()

    /** Real-time list of connected clients, populated by [ClientMonitor]. */
    val connectedClients: StateFlow<List<TetheredClient>> = clientMonitor.clientsFlow

    /** Exposed from [tetheringController] for convenience. */
    val tetheringState: StateFlow<TetheringState> = tetheringController.stateFlow
    val actualHotspotConfig: StateFlow<HotspotConfig?> = tetheringController.actualConfig

    // ── Internal scope ───────────────────────────────────────────────────────

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ── Battery monitoring ───────────────────────────────────────────────────

    private var batteryMonitorJob: Job? = null

    // The hotspot follows the tunnel: the kill switch when it goes down, forwarding when it is back.
    init {
        scope.launch {
            // drop(1) skips the value the state flow replays on subscription, so only later
            // transitions act; distinctUntilChanged stops two non-Connected states in a row from
            // calling onVpnDisconnected twice.
            VpnForegroundService.globalVpnState.map { it is VpnState.Connected }.distinctUntilChanged().drop(1)
                .collect { connected -> if (connected) onVpnReconnected() else onVpnDisconnected() }
        }
    }

    // ── Start Hotspot ────────────────────────────────────────────────────────

    suspend fun startHotspot(): Result<HotspotConfig> {
        // Free plan may not use hotspot
        if (!canUseHotspot()) {
            return Result.failure(
                Exception("Hotspot доступен только для корпоративных тарифов")
            )
        }

        val config = generateConfig()
        // The config is published before tethering starts, so observers of hotspotConfig see the
        // SSID while the start is still pending.
        _hotspotConfig.value = config

        val success = tetheringController.enableTethering(config)
        if (!success) {
            Log.e(TAG, "enableTethering returned false")
            return Result.failure(Exception("Не удалось запустить хотспот"))
        }

        // A true result means the tethering start has been initiated, not yet
        // confirmed; callers should observe tetheringState for the actual state.
        Log.i(TAG, "enableTethering returned true (async start)")

        // Wire up traffic forwarding
        trafficForwarder.enableForwarding()
        // Isolation rules are added only after forwarding is enabled and are removed before it is
        // disabled in stopHotspot, keeping the two steps paired.
        trafficForwarder.addIsolationRules()

        // Start monitoring clients
        clientMonitor.startMonitoring()

        // Start battery monitoring
        startBatteryMonitor()

        _isActive.value = true
        Log.i(TAG, "Hotspot started: SSID=${config.ssid}")

        return Result.success(config.copy(isActive = true))
    }

    // ── Stop Hotspot ─────────────────────────────────────────────────────────

    fun stopHotspot() {
        Log.i(TAG, "Stopping hotspot...")

        // Cancelling the battery job first stops the watchdog from re-entering teardown; when the
        // watchdog itself calls this, it breaks out right after.
        batteryMonitorJob?.cancel()
        clientMonitor.stopMonitoring()
        trafficForwarder.removeIsolationRules()
        trafficForwarder.disableForwarding()
        tetheringController.disableTethering()

        _isActive.value = false
        _hotspotConfig.value = null

        Log.i(TAG, "Hotspot stopped")
    }

    // ── Kill-Switch: VPN drops ───────────────────────────────────────────────

    /**
     * Call when VPN disconnects. If hotspot is active, stop it —
     * devices must not get unprotected connection.
     */
    fun onVpnDisconnected() {
        if (_isActive.value) {
            Log.i(TAG, "VPN disconnected — stopping hotspot (kill switch)")
            // Forwarding is blocked before the full teardown so no client traffic leaves the
            // device before stopHotspot disables it.
            trafficForwarder.blockForwarding()
            stopHotspot()
        }
    }

    /**
     * Call when VPN reconnects. Resume forwarding (but hotspot is already stopped;
     * user must explicitly restart it).
     */
    fun onVpnReconnected() {
        // Unblocking happens only while the hotspot is still marked active; after a kill-switch
        // stop the flag is false, so nothing changes here.
        if (_isActive.value) {
            trafficForwarder.unblockForwarding()
        }
    }

    // ── Plan checks ──────────────────────────────────────────────────────────

    suspend fun canUseHotspot(): Boolean {
        // A missing cached license permits the hotspot; only a cached license whose plan is FREE
        // denies it.
        val license = licenseRepository.getCachedLicense()
            ?: return true // no cached license — allow
        return license.planType != PlanType.FREE
    }

    // ── Config generation ────────────────────────────────────────────────────

    private fun generateConfig(): HotspotConfig {
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "0000"

        // takeLast returns the whole string when it is shorter than four; e.g. an ID ending in
        // "5f0a" gives SSID TALRARIO-5F0A.
        val suffix = deviceId.takeLast(4).uppercase()

        return HotspotConfig(
            ssid = "TALRARIO-$suffix",
            password = generatePassword(12),
        )
    }

    private fun generatePassword(length: Int): String {
        // The alphabet leaves out I, O, i, l, o, 0 and 1, giving 55 characters; twelve picks yield
        // about 69 bits of entropy.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
        val random = SecureRandom().asKotlinRandom()
        return (1..length).map { chars.random(random) }.joinToString("")
    }

    /**
     * Returns the WiFi QR code string for the current hotspot.
     * Format: WIFI:T:WPA;S:<SSID>;P:<PASSWORD>;;
     *
     * Returns null if no hotspot config is known.
     */
    fun getWifiQrString(): String? {
        // Prefer the OS-reported config (actual SSID/password from system)
        val actual = actualHotspotConfig.value ?: _hotspotConfig.value ?: return null
        return "WIFI:T:WPA;S:${actual.ssid};P:${actual.password};;"
    }

    /**
     * Trigger a refresh of the actual hotspot config from the OS.
     */
    fun refreshActualConfig() {
        tetheringController.refreshConfig()
    }

    // ── Battery monitor ──────────────────────────────────────────────────────

    private fun startBatteryMonitor() {
        batteryMonitorJob?.cancel()
        batteryMonitorJob = scope.launch {
            while (this.isActive) {
                // The check runs every 30 seconds, so the first reading comes half a minute after
                // start.
                delay(30_000)
                val level = getBatteryLevel()

                // The range 1 until 15 covers 1 to 14, so the -1 returned for an unreadable level,
                // and 0, never trigger shutdown; 14% stops the hotspot, 15% does not.
                if (level in 1 until BATTERY_SHUTDOWN_THRESHOLD) {
                    Log.w(TAG, "Battery < 15% ($level%) — stopping hotspot")
                    stopHotspot()
                    break
                }
                val clientCount = clientMonitor.connectedClients.size
                if (clientCount > MAX_CLIENTS) {
                    Log.w(TAG, "Client limit exceeded: $clientCount > $MAX_CLIENTS")
                }
            }
        }
    }

    private fun getBatteryLevel(): Int {
        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent without subscribing to updates.
        val batteryStatus = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Scales the raw level to a percentage, e.g. level 50 on scale 200 gives 25; a missing
        // extra leaves level -1, which stays negative.
        return if (scale > 0) level * 100 / scale else -1
    }
}
