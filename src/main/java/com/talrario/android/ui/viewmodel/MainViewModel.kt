/*
 * Drives the main screen: it mirrors the VPN service's global state into vpnState, sends connect
 * and disconnect intents to VpnForegroundService, and lays short-lived optimistic states and busy
 * flags over the real state so the UI can animate before the service reports back. The init block
 * restores cached preferences, resolves login through stored tokens and the license repository,
 * and starts background loops for connectivity checks, per-second speed sampling and
 * network-environment lookup. Plan changes mostly pass through updatePlanDisplay, which keeps the
 * premium, professional and plan-name flows and their cached preferences in step. Each such change
 * is followed by reconfiguring the traffic monitor with the device id read from device_prefs.
 * Toggle, protocol switch, server change and traffic-mode actions are gated by isProcessing and
 * isSwitchingProtocol, so overlapping requests are dropped rather than queued.
 */
package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.BuildConfig
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.AmneziaWGEngine
import com.talrario.android.service.CloakEngine
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.Hysteria2Engine
import com.talrario.android.service.ServerCache
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.service.XrayEngine
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.NetworkErrorHandler
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URL
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hilt builds this with every engine and service injected; the application context serves
 * preferences, system services and the service intents, so no activity reference is kept.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val hysteria2Engine: Hysteria2Engine,
    private val xrayEngine: XrayEngine,
    private val amneziaWGEngine: AmneziaWGEngine,
    private val cloakEngine: CloakEngine,
    private val trafficMonitor: TrafficMonitor,
    private val updateManager: AppUpdateManager,
    private val licenseRepo: LicenseRepository,
    private val networkErrorHandler: NetworkErrorHandler,
    private val tokenStore: TokenStore,
    private val tokenRefresher: TokenRefresher,
    private val deviceSyncManager: DeviceSyncManager,
    private val serverCache: ServerCache,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * AUTO is first in both cycles, so getNextProtocol falls back to AUTO for a protocol that is
     * in neither list.
     */
    companion object {
        private const val TAG = "MainViewModel"
        /**
         * getNextProtocol picks between the two cycles below by isProfessional.
         */
        // Protocol cycle for non-Professional plans
        val PROTOCOL_CYCLE = listOf(
            VpnProtocol.AUTO, VpnProtocol.HYSTERIA2,
            VpnProtocol.AMNEZIAWG, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN,
            VpnProtocol.CLOAK_OPENVPN
        )
        // Protocol cycle for Professional plans
        val PROTOCOL_CYCLE_PRO = listOf(
            VpnProtocol.AUTO,
            VpnProtocol.HYSTERIA2,
            VpnProtocol.AMNEZIAWG,
            VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN,
            VpnProtocol.CLOAK_OPENVPN
        )
    }

    /**
     * Written only by the globalVpnState collector in observeConnectedProtocol, so it reflects the
     * service's reported state and never an optimistic guess.
     */
    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()
    /**
     * Passed straight through from the traffic monitor; this class only configures the monitor and
     * reloads its usage.
     */
    val trafficState: StateFlow<TrafficState> = trafficMonitor.trafficState
    val updateState: StateFlow<AppUpdateManager.UpdateState> = updateManager.state

    /**
     * Set while a toggle, server-change reconnect or traffic-mode reconnect is in flight;
     * toggleVpn, switchProtocol, reconnectForServerChange and setAllTraffic return at once while
     * this or _isSwitchingProtocol is true.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * A non-null value overrides what the UI shows while an action is pending; each path that sets
     * it puts it back to null in a finally block after a wait.
     */
    private val _optimisticState = MutableStateFlow<VpnState?>(null)
    val optimisticState: StateFlow<VpnState?> = _optimisticState.asStateFlow()

    /**
     * Null until an activation attempt; true on success, false on a failed result or exception,
     * and reset to null by deactivateLicense.
     */
    private val _licenseResult = MutableStateFlow<Boolean?>(null)
    val licenseResult: StateFlow<Boolean?> = _licenseResult.asStateFlow()

    // Activation feedback state
    private val _activationState = MutableStateFlow("idle") // idle, loading, success, error
    /**
     * Moves from idle to loading, then to success or error, and back to idle after 1.5 s, or after
     * 1.2 s when activation threw.
     */
    val activationState: StateFlow<String> = _activationState.asStateFlow()

    val isUpgrading: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Seeded from the protocol preference, then overwritten whenever an engine or the service
     * reports Connected, and by switchProtocol, toggleVpn's openrus rule and deactivateLicense;
     * its name is what connect intents send as extra_protocol.
     */
    private val _currentProtocol = MutableStateFlow(VpnProtocol.AUTO)
    val currentProtocol: StateFlow<VpnProtocol> = _currentProtocol.asStateFlow()

    private val _isSwitchingProtocol = MutableStateFlow(false)
    val isSwitchingProtocol: StateFlow<Boolean> = _isSwitchingProtocol.asStateFlow()

    /**
     * True for every plan except FREE, as set by updatePlanDisplay and reverifyLoginOnResume.
     */
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    /**
     * True only for PROFESSIONAL; PRO shares the same display name but leaves this false, and it
     * selects the cycle getNextProtocol uses.
     */
    private val _isProfessional = MutableStateFlow(false)
    val isProfessional: StateFlow<Boolean> = _isProfessional.asStateFlow()

    // Display name for current plan (e.g., "БАЗОВЫЙ", "ОПТИМАЛЬНЫЙ", etc.)
    private val _planDisplayName = MutableStateFlow("")
    /**
     * Empty for FREE, which is also the value init treats as nothing cached.
     */
    val planDisplayName: StateFlow<String> = _planDisplayName.asStateFlow()

    // Upgrade modal (shown in-app)
    private val _showUpgradeModal = MutableStateFlow(false)
    val showUpgradeModal: StateFlow<Boolean> = _showUpgradeModal.asStateFlow()

    // Offline state — uses NetworkErrorHandler for detection
    val isOffline: StateFlow<Boolean> = networkErrorHandler.isOffline

    // Real-time speed tracking (computed from TrafficStats deltas)
    private val _downloadSpeed = MutableStateFlow(0.0)
    /**
     * Megabits per second, recomputed about once a second by the sampling loop in init and held at
     * 0.0 while not connected.
     */
    val downloadSpeed: StateFlow<Double> = _downloadSpeed.asStateFlow()

    private val _uploadSpeed = MutableStateFlow(0.0)
    val uploadSpeed: StateFlow<Double> = _uploadSpeed.asStateFlow()

    // App preferences (persisted across restarts)
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // DeviceSyncManager keeps the device id in its own prefs file.
    private val devicePrefs: SharedPreferences =
        context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    /**
     * Restored from all_traffic in init and changed only by setAllTraffic, which writes the
     * preference first.
     */
    private val _allTrafficEnabled = MutableStateFlow(false)
    val allTrafficEnabled: StateFlow<Boolean> = _allTrafficEnabled.asStateFlow()

    private val _doubleVpnEnabled = MutableStateFlow(false)
    /**
     * Starts false on every launch and init also writes double_vpn false, so each launch begins
     * single-hop whatever was stored.
     */
    val doubleVpnEnabled: StateFlow<Boolean> = _doubleVpnEnabled.asStateFlow()

    // User's protocol selection (exposed for UI)
    private val _userSelectedProtocol = MutableStateFlow<VpnProtocol?>(null)
    /**
     * Set only by switchProtocol; the service-state collector leaves it alone, so it keeps the
     * last explicit choice even when the connected protocol differs.
     */
    val userSelectedProtocol: StateFlow<VpnProtocol?> = _userSelectedProtocol.asStateFlow()

    // Login state — tracks if user is authenticated via JWT
    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Decided by the login check in init, then updated by refreshLicenseStatus,
     * reverifyLoginOnResume and deactivateLicense.
     */
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    // Tunnel degraded state
    private val _tunnelDegraded = MutableStateFlow(false)
    val tunnelDegraded: StateFlow<Boolean> = _tunnelDegraded.asStateFlow()
    /**
     * Country and city joined with ", ", or null when neither is known.
     */
    private val _networkLocationInfo = MutableStateFlow<String?>(null)
    val networkLocationInfo: StateFlow<String?> = _networkLocationInfo.asStateFlow()
    /**
     * ISP or carrier, plus the DPI/TCP marker for listed regions, or null when both are empty.
     */
    private val _networkIspInfo = MutableStateFlow<String?>(null)
    val networkIspInfo: StateFlow<String?> = _networkIspInfo.asStateFlow()
    /**
     * The full country, city, ISP and marker line; the lookup path can leave it as an empty string
     * rather than null when every part was empty.
     */
    private val _networkEnvInfo = MutableStateFlow<String?>(null)
    val networkEnvInfo: StateFlow<String?> = _networkEnvInfo.asStateFlow()
    /**
     * Read by toggleVpn's openrus rule; the lookup path may store an empty string when the
     * response had no countryCode.
     */
    private val _detectedCountryCode = MutableStateFlow<String?>(null)
    val detectedCountryCode: StateFlow<String?> = _detectedCountryCode.asStateFlow()

    // Network change detection
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Registered at the end of init for networks with the INTERNET capability and unregistered in
     * onCleared.
     */
    private val networkChangeCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Skip VPN tunnel network — it's our own VPN, not a real network change
            val caps = connectivityManager.getNetworkCapabilities(network)
            // A network with null capabilities counts as non-VPN here, so the refresh still runs.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
            Log.i(TAG, "Network changed (onAvailable) — refreshing operator info")
            // The refresh waits a second before its first lookup and runs in viewModelScope, so it
            // never blocks this callback.
            refreshNetworkEnv()
        }
        override fun onLost(network: Network) {
            // Skip VPN tunnel network losses
            val caps = connectivityManager.getNetworkCapabilities(network)
            // As in onAvailable, null capabilities are treated as a real network, so the fields
            // below are cleared.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
            Log.i(TAG, "Real network lost — clearing operator info")
            // detectedCountryCode is left as it was, so the openrus rule in toggleVpn keeps using
            // the last detected country while offline.
            _networkEnvInfo.value = null
            _networkLocationInfo.value = null
            _networkIspInfo.value = null
        }
    }

    /**
     * Runs once per ViewModel; every launched block below runs concurrently in viewModelScope, and
     * the last assignment to a shared flow wins.
     */
    init {
        // Load saved preferences
        _allTrafficEnabled.value = prefs.getBoolean("all_traffic", false)
        // Called before the engine collectors start, so a later Connected report overrides the
        // stored protocol.
        loadProtocolSetting()
        // A stored null also becomes "auto"; the value is used only for the openrus check just
        // below.
        val savedServer = prefs.getString("selected_server", "auto")?: "auto"
        // Reset 'openrus' to 'auto' on startup
        if (savedServer == "openrus") {
            // Only the preference is rewritten; _currentProtocol is untouched, so a stored
            // CLOAK_OPENVPN stays selected until switchProtocol or deactivateLicense changes it.
            prefs.edit().putString("selected_server", "auto").apply()
            Log.i(TAG, "Reset Openrus server to auto on startup")
        }

        // Load cached premium status for fast startup display
        _isPremium.value = prefs.getBoolean("is_premium", false)
        // Written by updatePlanDisplay and blanked by deactivateLicense, so an empty value means
        // FREE or never set.
        val cachedPlanName = prefs.getString("cached_plan_name", "") ?: ""
        if (cachedPlanName.isNotEmpty()) {
            // An empty name leaves the flow at its initial "" so FREE shows no label.
            _planDisplayName.value = cachedPlanName
        }

        // Configure trafficMonitor with stored planType immediately (fast startup)
        val initialPlanType = if (_isPremium.value) PlanType.PROFESSIONAL else PlanType.FREE
        // Empty until a device id has been stored in device_prefs; the monitor is configured with
        // "" in that case.
        val initialDeviceId = devicePrefs.getString("device_id", "")?: ""
        trafficMonitor.configure(initialPlanType, initialDeviceId)

        // Detect app version change — reset traffic baseline
        val savedVersion = prefs.getString("last_app_version", "") ?: ""
        // Any other stored value, including "" on first launch, resets the traffic baseline and
        // stores this version string, so later launches take the else branch.
        if (savedVersion != "0.9.812-iran") {
            Log.i(TAG, "App version changed: $savedVersion → 0.9.812-iran, resetting traffic baseline")
            trafficMonitor.clearTrafficBaseline(context)
            prefs.edit().putString("last_app_version", "0.9.812-iran").apply()
            // Reset and load run in order in one coroutine, so today's usage is read back only
            // after the daily counter has been zeroed.
            viewModelScope.launch {
                trafficMonitor.resetDailyCounter()
                trafficMonitor.loadTodayUsage()
            }
        } else {
            // Restore persisted daily usage
            viewModelScope.launch { trafficMonitor.loadTodayUsage() }
        }

        // Check for updates on startup
        viewModelScope.launch {
            // Its result is exposed through updateState, which mirrors updateManager.state.
            updateManager.checkForUpdate()
        }

        // Observe connected protocol from engines + global VPN state
        observeConnectedProtocol()

        // Force-disable Double VPN on startup
        prefs.edit().putBoolean("double_vpn", false).apply()

        // Migration: force BASIC/FREE users with an activation code through re-activation
        viewModelScope.launch {
            // Runs concurrently with the login check below; both may call updatePlanDisplay and
            // configure the monitor, and whichever finishes last sets the final plan.
            val cached = licenseRepo.getCachedLicense()
            if (cached != null && cached.activationCode.isNotBlank() &&
                (cached.planType == PlanType.BASIC || cached.planType == PlanType.FREE)) {
                Log.i(TAG, "Cached plan is ${cached.planType}, force re-verifying activation_code...")
                // Re-activates with the stored code; a failed result changes nothing, so the
                // cached display from above stays.
                val result = licenseRepo.activateLicense(cached.activationCode)
                if (result.isSuccess) {
                    val migrated = result.getOrNull()
                    // A success carrying no license falls back to FREE.
                    val newPlan = migrated?.planType ?: PlanType.FREE
                    Log.i(TAG, "Force re-verify result: planType=$newPlan")
                    // Update ALL display fields
                    updatePlanDisplay(newPlan)
                    val deviceId = devicePrefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(newPlan, deviceId)
                }
            }
        }

        // ── Check login + refresh access token if expired ──
        viewModelScope.launch {
            // Logged at error level so each stage of the login check shows up in logs regardless
            // of filter level.
            Log.e(TAG, "=== LOGIN CHECK START ===")
            // True means a usable access token is stored; only when it is false and a refresh
            // token exists is a refresh attempted.
            var hasJwt = tokenStore.hasTokens()
            Log.e(TAG, "Initial hasTokens()=$hasJwt")
            val refreshToken = tokenStore.getRefreshToken()
            Log.e(TAG, "Has refresh token: ${refreshToken != null}, len=${refreshToken?.length ?: 0}")
            // With neither token present no refresh is tried and the user stays logged out.
            if (!hasJwt && refreshToken != null) {
                Log.e(TAG, "Access token expired, attempting refresh...")
                try {
                    // The refresh is a network call, so it runs on the IO dispatcher and the
                    // result returns to the main coroutine.
                    val result = withContext(Dispatchers.IO) {
                        tokenRefresher.refreshAccessToken()
                    }
                    // A non-null new access token counts as logged in; an exception leaves hasJwt
                    // false and falls through to the cached-license path.
                    hasJwt = result != null
                    Log.e(TAG, "Token refresh result: success=$hasJwt, newTokenLen=${result?.length ?: 0}")
                } catch (e: Exception) {
                    Log.e(TAG, "Token refresh EXCEPTION: ${e.message}", e)
                }
            }
            Log.e(TAG, "Final hasJwt=$hasJwt → isLoggedIn=$hasJwt")
            Log.e(TAG, "=== LOGIN CHECK END ===")
            // Published before any license lookup, so the UI can show the login state while the
            // plan is still loading.
            _isLoggedIn.value = hasJwt

            // Without a token the cached license decides the plan, and a missing cache means FREE.
            if (!hasJwt) {
                // No JWT token — use cached license
                val cached = licenseRepo.getCachedLicense()
                val cachedPlan = cached?.planType ?: PlanType.FREE
                updatePlanDisplay(cachedPlan)
                val deviceId = devicePrefs.getString("device_id", "") ?: ""
                trafficMonitor.configure(cachedPlan, deviceId)
                Log.i(TAG, "No JWT, using cache: planType=$cachedPlan")
                // Skips the server lookup and device registration, which need the token.
                return@launch
            }

            // JWT exists — fetch fresh license data from server
            val result = licenseRepo.getLicenseByJwt()
            if (result.isSuccess) {
                val freshLicense = result.getOrNull()
                // A success with no license body is treated as FREE.
                val planType = freshLicense?.planType ?: PlanType.FREE
                updatePlanDisplay(planType)
                val deviceId = devicePrefs.getString("device_id", "") ?: ""
                trafficMonitor.configure(planType, deviceId)
                Log.i(TAG, "License from JWT: planType=$planType, isPremium=${_isPremium.value}, isProfessional=${_isProfessional.value}")

                // Register device + start polling
                if (freshLicense != null && freshLicense.activationCode.isNotBlank()) {
                    // Any exception from register or polling is swallowed so it cannot abort the
                    // license setup already applied above.
                    try {
                        deviceSyncManager.registerDevice(freshLicense.activationCode)
                        deviceSyncManager.startPolling(freshLicense.activationCode)
                    } catch (e: Exception) {
                        // Device registration is best-effort
                    }
                }
            } else {
                // Server request failed — fall back to cached data
                val cached = licenseRepo.getCachedLicense()
                val cachedPlan = cached?.planType ?: PlanType.FREE
                updatePlanDisplay(cachedPlan)
                val deviceId = devicePrefs.getString("device_id", "") ?: ""
                trafficMonitor.configure(cachedPlan, deviceId)
                Log.w(TAG, "License JWT failed, using cache: planType=$cachedPlan")
            }
        }

        // Observe traffic state
        viewModelScope.launch {
            // This collector only logs in debug builds and never completes; viewModelScope cancels
            // it when the ViewModel is cleared.
            trafficMonitor.trafficState.collect { traffic ->
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Traffic: used=${traffic.usedBytes}, limit=${traffic.limitBytes}, left=${traffic.trafficLeftBytes}, formatted=${traffic.usedFormatted}/${traffic.limitFormatted}")
                }
            }
        }

        // Periodic connectivity check every 10 seconds
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; the delay is the suspension point where that
            // cancellation lands.
            while (true) {
                networkErrorHandler.checkConnectivity()
                kotlinx.coroutines.delay(10_000)
            }
        }

        // Real-time speed tracking using TrafficStats deltas (~1 Hz)
        viewModelScope.launch {
            // This app's counters: the tunnel's traffic once, as the engines carry it, where the
            // device's totals would count it on the tunnel and on the physical network.
            val uid = android.os.Process.myUid()
            // Per-UID byte counters since boot; only differences between samples are used.
            var lastRx = TrafficStats.getUidRxBytes(uid)
            var lastTx = TrafficStats.getUidTxBytes(uid)
            var lastTs = System.currentTimeMillis()
            while (true) {
                kotlinx.coroutines.delay(1000)
                // Each tick while not connected resets the baseline, so the first connected sample
                // covers one interval and not all traffic since launch.
                if (vpnState.value !is VpnState.Connected) {
                    // Not connected — clear speed display, reset baseline
                    _downloadSpeed.value = 0.0
                    _uploadSpeed.value = 0.0
                    lastRx = TrafficStats.getUidRxBytes(uid)
                    lastTx = TrafficStats.getUidTxBytes(uid)
                    lastTs = System.currentTimeMillis()
                    continue
                }
                val now = System.currentTimeMillis()
                // Seconds elapsed from wall-clock time; a delay that ran long, say 1,200 ms, gives
                // dt = 1.2 and keeps the rate correct.
                val dt = (now - lastTs) / 1000.0
                // Guards the division below; when dt is not positive the counters are not read and
                // only lastTs moves.
                if (dt > 0) {
                    val rx = TrafficStats.getUidRxBytes(uid)
                    val tx = TrafficStats.getUidTxBytes(uid)
                    // Clamped so a counter that goes backwards or resets gives 0 instead of a
                    // negative speed.
                    val dRx = (rx - lastRx).coerceAtLeast(0)
                    val dTx = (tx - lastTx).coerceAtLeast(0)
                    // Bytes to bits, divided by seconds and a million; 1,250,000 bytes over dt =
                    // 1.0 gives 1,250,000 × 8 / 1,000,000 = 10.0 Mbps.
                    _downloadSpeed.value = dRx * 8.0 / (dt * 1_000_000)  // Mbps
                    _uploadSpeed.value = dTx * 8.0 / (dt * 1_000_000)    // Mbps
                    lastRx = rx; lastTx = tx
                }
                // Advanced every connected tick, including when dt was not positive, so the next
                // interval starts from now.
                lastTs = now
            }
        }

        // Network change detection — refresh operator info when WiFi/Mobile changes
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkChangeCallback
        )
        // Initial fetch (delayed to let network settle after app start)
        refreshNetworkEnv()
    }

    /**
     * Reads straight from the token store without refreshing, so it may be null when the token is
     * absent.
     */
    fun getAccessToken(): String? = tokenStore.getAccessToken()

    // ── Plan name / display helpers ──

    private fun getPlanDisplayName(planType: PlanType): String = when (planType) {
        // FREE gets no label; init and updatePlanDisplay store this empty name as the cached plan
        // name.
        PlanType.FREE          -> ""
        PlanType.BASIC         -> "БАЗОВЫЙ"
        PlanType.STANDARD      -> "СТАНДАРТНЫЙ"
        PlanType.OPTIMAL       -> "ОПТИМАЛЬНЫЙ"
        // PRO and PROFESSIONAL share one label, though only PROFESSIONAL sets isProfessional.
        PlanType.PRO,
        PlanType.PROFESSIONAL  -> "ПРОФИ"
        PlanType.BUSINESS      -> "БИЗНЕС"
        PlanType.CORPORATE     -> "КОРПОРАТИВНЫЙ"
    }

    /**
     * Update all plan-related display fields and persist to SharedPreferences.
     * Guarantees isPremium, isProfessional, planDisplayName are always consistent.
     */
    private fun updatePlanDisplay(planType: PlanType) {
        // Sets the three flows and the two cached preferences together, so any plan assigned here
        // also survives a restart through the fast-startup path in init.
        val name = getPlanDisplayName(planType)
        _planDisplayName.value = name
        // For example STANDARD gives isPremium true and isProfessional false.
        _isPremium.value = planType != PlanType.FREE
        _isProfessional.value = planType == PlanType.PROFESSIONAL
        // The cached flags written here are the ones refreshLicenseStatus and the next launch read
        // back.
        prefs.edit()
            .putBoolean("is_premium", _isPremium.value)
            .putString("cached_plan_name", name)
            .apply()
    }

    /**
     * Toggle all-traffic mode. If VPN is connected, sends ACTION_CONNECT
     * so the new mode takes effect without manual disconnect.
     */
    fun setAllTraffic(enabled: Boolean, onRequestPermission: () -> Unit) {
        // A call during a busy period returns before anything is stored, so the toggle is dropped
        // entirely rather than saved for later.
        if (_isProcessing.value || _isSwitchingProtocol.value) return
        // Persisted before reconnecting so any later connect reads the new mode from all_traffic.
        prefs.edit().putBoolean("all_traffic", enabled).apply()
        _allTrafficEnabled.value = enabled
        Log.i(TAG, "All-traffic mode: $enabled")

        // If VPN is connected, reconnect immediately with the new mode
        if (vpnState.value is VpnState.Connected) {
            // When not connected the mode is only stored; it takes effect on the next connect.
            viewModelScope.launch {
                // Blocks other actions through the fixed wait in finally, so the service gets time
                // to start reconnecting.
                _isProcessing.value = true
                _optimisticState.value = VpnState.Connecting
                try {
                    // Clear cached server
                    serverCache.clear()
                    // Carries the current protocol, the new mode and the stored double_vpn flag,
                    // so the service can rebuild the tunnel from the intent alone.
                    val intent = Intent(context, VpnForegroundService::class.java).apply {
                        action = "com.talrario.android.ACTION_CONNECT"
                        putExtra("extra_protocol", currentProtocol.value.name)
                        putExtra("extra_all_traffic", enabled)
                        putExtra("extra_double_vpn", prefs.getBoolean("double_vpn", false))
                    }
                    context.startService(intent)
                    Log.i(TAG, "All-traffic toggle: sent ACTION_CONNECT with allTraffic=$enabled")
                } catch (e: Exception) {
                    Log.e(TAG, "All-traffic reconnect error: ${e.message}", e)
                    _optimisticState.value = null
                } finally {
                    // Wait for reconnection
                    kotlinx.coroutines.delay(2000)
                    // After a fixed 2 s hold, success or not, the flags are released and the UI
                    // falls back to vpnState.
                    _isProcessing.value = false
                    _optimisticState.value = null
                }
            }
        }
    }

    /**
     * Toggle Double VPN mode. Only for premium users.
     * If VPN is connected when toggled, reconnects so the new setting takes effect.
     */
    fun setDoubleVpn(enabled: Boolean, onRequestPermission: (() -> Unit)? = null) {
        // Non-premium calls return silently; unlike the other toggles there is no check of the
        // busy flags.
        if (!_isPremium.value) return
        // Stored before any reconnect so a connect started later, including one through the
        // permission callback, can read double_vpn.
        prefs.edit().putBoolean("double_vpn", enabled).apply()
        _doubleVpnEnabled.value = enabled
        Log.i(TAG, "Double VPN: $enabled")

        // If VPN is connected, reconnect so the new setting takes effect
        if (vpnState.value is VpnState.Connected) {
            // Clear cached server before switching hops
            serverCache.clear()
            // Turning it on only invokes the callback; no optimistic state or busy flag is set on
            // this path.
            if (enabled) {
                // Double VPN ON: go through the permission callback
                onRequestPermission?.invoke()
            } else {
                // Double VPN OFF: switch seamlessly via ACTION_CONNECT (VPN permission already granted)
                viewModelScope.launch {
                    // The off path mirrors setAllTraffic's reconnect: busy flag, optimistic
                    // Connecting, a connect intent, then a 2 s hold.
                    _isProcessing.value = true
                    _optimisticState.value = VpnState.Connecting
                    try {
                        val intent = Intent(context, VpnForegroundService::class.java).apply {
                            action = "com.talrario.android.ACTION_CONNECT"
                            putExtra("extra_protocol", currentProtocol.value.name)
                            putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false))
                            // Sent explicitly as false rather than read back from the preference
                            // written above.
                            putExtra("extra_double_vpn", false)
                        }
                        context.startService(intent)
                        Log.i(TAG, "Double VPN OFF: sent ACTION_CONNECT for seamless switch to single hop")
                    } catch (e: Exception) {
                        Log.e(TAG, "Double VPN switch error: ${e.message}", e)
                        _optimisticState.value = null
                    } finally {
                        kotlinx.coroutines.delay(2000)
                        // Released after the fixed hold whether or not the intent was delivered.
                        _isProcessing.value = false
                        _optimisticState.value = null
                    }
                }
            }
        }
    }

    /**
     * Re-check premium status from SharedPreferences and reconfigure trafficMonitor.
     * For premium users, re-fetches the license from the server.
     */
    fun refreshLicenseStatus() {
        // Only the cached paid flag is read, so any paid plan is treated as PROFESSIONAL here
        // until the server answers below.
        val isPrem = prefs.getBoolean("is_premium", false)
        _isPremium.value = isPrem
        // updatePlanDisplay a few lines down sets this again from planType, so paid users end up
        // with isProfessional true locally.
        _isProfessional.value = false
        // Checks stored tokens only; no refresh is attempted here.
        _isLoggedIn.value = tokenStore.hasTokens()
        val planType = if (isPrem) PlanType.PROFESSIONAL else PlanType.FREE
        // Also rewrites the cached plan name from the assumed plan, replacing the real plan's
        // label until the server lookup finishes.
        updatePlanDisplay(planType)
        val deviceId = devicePrefs.getString("device_id", "") ?: ""
        trafficMonitor.configure(planType, deviceId)
        Log.i(TAG, "License status refreshed: isPremium=$isPrem, planName=${_planDisplayName.value}, trafficMonitor reconfigured to $planType")

        // Re-fetch from server for paid users
        if (isPrem) {
            // Only paid users are re-checked with the server; FREE users stay FREE locally.
            viewModelScope.launch {
                try {
                    val result = licenseRepo.getLicenseByJwt()
                    if (result.isSuccess) {
                        val freshLicense = result.getOrNull()
                        // A success with no license body leaves the PROFESSIONAL assumption in
                        // place.
                        if (freshLicense != null) {
                            val freshPlan = freshLicense.planType
                            updatePlanDisplay(freshPlan)
                            val freshDeviceId = devicePrefs.getString("device_id", "") ?: ""
                            trafficMonitor.configure(freshPlan, freshDeviceId)
                            Log.i(TAG, "License re-verified from server: planType=$freshPlan, planName=${freshLicense.planName}")
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged; the locally assumed plan stays.
                    Log.w(TAG, "License re-verify failed: ${e.message}")
                }
            }
        }
    }

    // ── VPN Actions ──

    fun toggleVpn(onRequestPermission: () -> Unit) {
        // Ignored while busy, so double taps during a pending action do nothing.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.e(TAG, "toggleVpn: Already processing, ignoring click")
            return
        }
        // Captured for logging only; the branch below re-reads the state inside the coroutine.
        val initialState = vpnState.value
        val currProto = _currentProtocol.value
        Log.e(TAG, "toggleVpn CALLED: current state=$initialState, protocol=$currProto")

        // ── Openrus constraint: force protocol based on user's detected country ──
        val currServer = prefs.getString("selected_server", "auto")?: "auto"
        // The country rule only applies when the openrus server is selected, which switchProtocol
        // does when it picks CLOAK_OPENVPN.
        if (currServer == "openrus") {
            // An unknown or empty country becomes "" and takes the expat branch.
            val userCountry = _detectedCountryCode.value?.uppercase()?: ""
            if (userCountry == "RU") {
                // User is from Russia → force OLGA (CLOAK_OPENVPN)
                _currentProtocol.value = VpnProtocol.CLOAK_OPENVPN
                Log.i(TAG, "Openrus mode: forced protocol to CLOAK_OPENVPN (ОЛЬГА) — user is from Russia")
            } else {
                // Expat — let the system auto-select the protocol
                if (_currentProtocol.value == VpnProtocol.CLOAK_OPENVPN) {
                    // Only CLOAK_OPENVPN is reset; any other chosen protocol is kept for a non-RU
                    // user.
                    _currentProtocol.value = VpnProtocol.AUTO
                }
                Log.i(TAG, "Openrus mode: expat user ($userCountry) — using auto-select on SPB server")
            }
        }

        // The protocol set above is already in place before this coroutine decides between connect
        // and disconnect.
        viewModelScope.launch {
            _isProcessing.value = true
            // Read again here because the state may have changed since toggleVpn was called.
            val currentVal = vpnState.value

            try {
                // Connecting counts as on, so tapping during a connect cancels it with a
                // disconnect.
                if (currentVal is VpnState.Connected || currentVal is VpnState.Connecting) {
                    // Disconnect: show Disconnecting animation
                    Log.i(TAG, "toggleVpn: disconnecting...")
                    _optimisticState.value = VpnState.Disconnecting
                    // Only sends the disconnect intent; the wait for the service happens in
                    // finally.
                    disconnect()
                } else {
                    // Connect: show Connecting and request permission
                    Log.i(TAG, "toggleVpn: requesting VPN permission...")
                    _optimisticState.value = VpnState.Connecting
                    // The callback is expected to start the connection; this method sends no
                    // connect intent itself.
                    onRequestPermission()
                }
            } catch (e: Exception) {
                Log.e(TAG, "toggleVpn error: ${e.message}", e)
                // On error the overlay is cleared at once, though finally still waits before
                // clearing it again.
                _optimisticState.value = null
            } finally {
                // Clear processing flag right after the action is initiated
                _isProcessing.value = false

                // Keep the optimistic state until the state transitions, max 3s,
                // or for 500ms when disconnecting
                if (currentVal !is VpnState.Connected && currentVal !is VpnState.Connecting) {
                    // Connecting: wait until engine sets Connecting or we timeout
                    var waited = 0
                    // Up to 3,000 ms in 100 ms steps, so at most 30 checks; Connecting, Connected
                    // or Error from the service ends the wait early.
                    while (waited < 3000) {
                        val s = vpnState.value
                        if (s is VpnState.Connecting || s is VpnState.Connected || s is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                } else {
                    // Disconnecting: wait for DISCONNECTING animation minimum
                    kotlinx.coroutines.delay(500)
                }
                // Now clear optimistic and let real state take over
                _optimisticState.value = null
            }
        }
    }

    /**
     * Reconnect without toggling off — used when server is manually changed
     * while VPN is connected. Sends ACTION_CONNECT to the service while the
     * tunnel is still open.
     */
    fun reconnectForServerChange(onRequestPermission: () -> Unit) {
        // Dropped while busy; when not connected nothing happens and the callback is not used.
        if (_isProcessing.value || _isSwitchingProtocol.value) return
        // Only a live tunnel is switched; a disconnected user picks up the new server on the next
        // connect.
        if (vpnState.value is VpnState.Connected) {
            viewModelScope.launch {
                _isProcessing.value = true
                // Shown as Connecting for the fixed 2 s hold below while the service swaps
                // servers.
                _optimisticState.value = VpnState.Connecting
                try {
                    // Clear cached server — user is explicitly changing servers
                    serverCache.clear()
                    // Send ACTION_CONNECT while VPN tunnel is still open
                    val intent = Intent(context, VpnForegroundService::class.java).apply {
                        // The same connect action used by setAllTraffic, with both traffic flags
                        // read back from preferences.
                        action = "com.talrario.android.ACTION_CONNECT"
                        putExtra("extra_protocol", currentProtocol.value.name)
                        putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false))
                        putExtra("extra_double_vpn", prefs.getBoolean("double_vpn", false))
                    }
                    // Sent while the tunnel is still up; nothing here disconnects first.
                    context.startService(intent)
                    Log.i(TAG, "reconnectForServerChange: sent ACTION_CONNECT for seamless switch")
                } catch (e: Exception) {
                    Log.e(TAG, "reconnectForServerChange error: ${e.message}", e)
                    _optimisticState.value = null
                } finally {
                    // Fixed hold before the UI returns to the real state, whatever the service
                    // did.
                    kotlinx.coroutines.delay(2000)
                    _isProcessing.value = false
                    _optimisticState.value = null
                }
            }
        }
    }

    /**
     * Switch to next protocol in cycle.
     * If VPN is connected, triggers the permission callback so the service reconnects
     * with the new protocol.
     */
    fun switchProtocol(onRequestPermission: () -> Unit) {
        // Shares the busy gate with the other actions so a switch cannot start during a toggle.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.w(TAG, "Already processing, ignoring protocol switch")
            return
        }
        // Use the connected protocol as the source of truth for the current protocol
        val connectedProto = (vpnState.value as? VpnState.Connected)?.protocol
        // When not connected, an explicit non-AUTO user choice comes first, then _currentProtocol.
        val currentProto = connectedProto ?: run {
            // Fallback to user-selected or current protocol
            val userSelected = _userSelectedProtocol.value
            if (userSelected != null && userSelected != VpnProtocol.AUTO) userSelected
            else _currentProtocol.value
        }
        // For example, connected on TROJAN gives CLOAK_OPENVPN next, and CLOAK_OPENVPN wraps back
        // to AUTO.
        val nextProto = getNextProtocol(currentProto)
        val userSelectedProto = _userSelectedProtocol.value
        val referenceProtocol = _currentProtocol.value
        Log.i(TAG, "Switching protocol: $currentProto → $nextProto (userSelected=$userSelectedProto, currentProtocol=$referenceProtocol, connectedProto=$connectedProto)")
        // Captured before launching, so the waits in finally follow the state at the moment of the
        // tap.
        val wasConnected = vpnState.value is VpnState.Connected

        viewModelScope.launch {
            // Held through the whole reconnect wait in finally, which also blocks toggleVpn
            // meanwhile.
            _isSwitchingProtocol.value = true
            try {
                // 1. Set user-selected TARGET protocol
                _userSelectedProtocol.value = nextProto

                // 2. Also set _currentProtocol to TARGET so the service uses it
                _currentProtocol.value = nextProto
                // Set before any reconnect so the connect started by the callback reads the new
                // protocol from _currentProtocol.
                Log.i(TAG, "switchProtocol: protocol updated to $nextProto")

                // 3. Auto-switch server based on protocol
                if (nextProto == VpnProtocol.CLOAK_OPENVPN) {
                    // Switch to Openrus
                    prefs.edit().putString("selected_server", "openrus").apply()
                    // Selecting CLOAK_OPENVPN always moves the server preference to openrus, which
                    // enables toggleVpn's country rule.
                    Log.i(TAG, "ОЛЬГА selected → server switched to openrus (SPB)")
                } else if (prefs.getString("selected_server", "auto") == "openrus") {
                    // Switching away from OLGA — reset to auto
                    prefs.edit().putString("selected_server", "auto").apply()
                    // The server cache is cleared only when leaving openrus; switching into it
                    // keeps the cache.
                    serverCache.clear()
                    Log.i(TAG, "Switching away from ОЛЬГА → server reset to auto, cache cleared")
                }

                // 4. Reconnect (if was connected): trigger onRequestPermission and
                //    keep the UI in Connecting until the service cycles through.
                if (wasConnected) {
                    // Shown before the callback runs so the UI does not flash Disconnected while
                    // the service restarts the tunnel.
                    _optimisticState.value = VpnState.Connecting
                    Log.i(TAG, "switchProtocol: calling onRequestPermission for $nextProto (service will auto-disconnect)")
                    // The callback is expected to reconnect with the new protocol; when not
                    // connected only the selection and server preference change.
                    onRequestPermission()
                    Log.i(TAG, "switchProtocol: onRequestPermission called")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Protocol switch error: ${e.message}", e)
                _optimisticState.value = null
            } finally {
                // Wait for service to cycle through Disconnected → Connecting → done
                // (up to 5s for disconnect, 8s in total)
                if (wasConnected) {
                    // Two phases share one counter: first up to 5,000 ms for Connected to end,
                    // then up to 8,000 ms in total for Connecting, Connected or Error.
                    var waited = 0
                    // Polls every 50 ms; if the service never leaves Connected the loop ends at
                    // 5,000 ms.
                    while (waited < 5000 && vpnState.value is VpnState.Connected) {
                        kotlinx.coroutines.delay(50)
                        waited += 50
                    }
                    // Now wait for either Connecting or Connected (assume success)
                    val targetTimeout = 8_000
                    // If the first phase took 1,200 ms, this phase has up to 6,800 ms left,
                    // checked every 100 ms.
                    while (waited < targetTimeout) {
                        val s = vpnState.value
                        if (s is VpnState.Connecting || s is VpnState.Connected || s is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                }
                // Clear optimistic state — UI now derives displayState directly from vpnState.
                _optimisticState.value = null
                // Clear processing flag
                _isSwitchingProtocol.value = false
            }
        }
    }

    /**
     * Public so callers can preview the next protocol; it reads isProfessional at call time.
     */
    fun getNextProtocol(current: VpnProtocol): VpnProtocol {
        val cycle = if (_isProfessional.value) PROTOCOL_CYCLE_PRO else PROTOCOL_CYCLE
        val currentIndex = cycle.indexOf(current)
        // Index plus one wraps by list size: CLOAK_OPENVPN at index 5 gives (5 + 1) % 6 = 0, which
        // is AUTO; a protocol in neither list gives AUTO as well.
        return if (currentIndex < 0) cycle.first() else cycle[(currentIndex + 1) % cycle.size]
    }

    /**
     * Wait until VPN state becomes Disconnected.
     * Polls vpnState every 100ms up to [timeoutMs] milliseconds.
     */
    private suspend fun waitForDisconnect(timeoutMs: Long) {
        // Wall-clock start; the timeout is checked before each 100 ms sleep, so the wait can run
        // slightly past timeoutMs.
        val start = System.currentTimeMillis()
        while (vpnState.value !is VpnState.Disconnected) {
            // Check timeout
            if (System.currentTimeMillis() - start > timeoutMs) {
                Log.w(TAG, "Disconnect timeout after ${timeoutMs}ms")
                // On timeout the caller carries on as if disconnected; nothing is thrown.
                break
            }
            // Suspends rather than blocks, so the state collector can keep updating vpnState
            // during the wait.
            kotlinx.coroutines.delay(100)
        }
    }

    /**
     * Fire-and-forget: the service reports the resulting state through globalVpnState.
     */
    fun disconnect() {
        val intent = Intent(context, VpnForegroundService::class.java).apply {
            action = "com.talrario.android.ACTION_DISCONNECT"
        }
        // The intent is delivered to the running service; toggleVpn and deactivateLicense wait on
        // vpnState afterwards.
        context.startService(intent)
    }

    // ── License / Activation ──

    fun activateLicense(key: String) {
        // Strips everything but ASCII letters and digits and upper-cases, so "abcd-1234 efgh 5678"
        // becomes "ABCD1234EFGH5678".
        val clean = key.replace(Regex("[^A-Za-z0-9]"), "").uppercase()
        // Keys shorter than 16 characters return silently with no state change or error shown.
        if (clean.length < 16) return
        // Groups of four joined by dashes, so "ABCD1234EFGH5678" becomes "ABCD-1234-EFGH-5678"; an
        // 18-character key ends in a 2-character group.
        val formattedKey = clean.chunked(4).joinToString("-")
        // Only the last characters of the key are logged
        val maskedKey = "****" + formattedKey.takeLast(4)

        // Read from the service's global state for the log line only.
        val currentVpn = VpnForegroundService.globalVpnState.value
        val isIran = com.talrario.android.BuildConfig.IS_IRAN_BUILD
        Log.i(TAG, "═══ KEY ACTIVATION START ═══ key=$maskedKey, vpnState=$currentVpn, isIran=$isIran")

        viewModelScope.launch {
            // Set before any network work so the UI shows loading through the optional VPN wait
            // too.
            _activationState.value = "loading"
            try {
                // Iran: connect VPN first, waiting up to 20s
                if (com.talrario.android.BuildConfig.IS_IRAN_BUILD &&
                    VpnForegroundService.globalVpnState.value !is VpnState.Connected) {
                    // On IS_IRAN_BUILD builds that are not connected, the tunnel is brought up
                    // first so the activation request goes through it.
                    Log.i(TAG, "Iran: connecting VPN before license activation...")
                    val intent = Intent(context, VpnForegroundService::class.java).apply {
                        action = "com.talrario.android.ACTION_CONNECT"
                        putExtra("extra_protocol", "AUTO")
                        putExtra("extra_all_traffic", true)
                    }
                    // startForegroundService is used here because the service may not be running
                    // yet at this point.
                    context.startForegroundService(intent)
                    // Checks once a second, at most 20 times; once connected it waits one more
                    // second, and on timeout activation proceeds anyway.
                    var waited = 0
                    while (waited < 20_000) {
                        kotlinx.coroutines.delay(1000)
                        waited += 1000
                        if (VpnForegroundService.globalVpnState.value is VpnState.Connected) {
                            Log.i(TAG, "Iran: VPN connected after ${waited}ms, proceeding with activation")
                            kotlinx.coroutines.delay(1000)
                            break
                        }
                    }
                }

                Log.i(TAG, "Calling licenseRepo.activateLicense($maskedKey)...")
                // The formatted, dashed key is sent, while logs only ever show the masked form.
                val result = licenseRepo.activateLicense(formattedKey)
                Log.i(TAG, "licenseRepo.activateLicense result: isSuccess=${result.isSuccess}, value=${result.getOrNull()?.planName ?: result.exceptionOrNull()?.message}")
                if (result.isSuccess) {
                    // Success sets both feedback flows before the plan is applied.
                    _licenseResult.value = true
                    _activationState.value = "success"

                    // Update ALL display fields from activation result
                    val newPlan = result.getOrNull()?.planType ?: PlanType.FREE
                    // A success without a license body falls back to FREE.
                    updatePlanDisplay(newPlan)
                    val deviceId = devicePrefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(newPlan, deviceId)

                    // Register device + start polling
                    try {
                        // Uses the entered key as the activation code for device sync; failures
                        // here do not undo the activation.
                        deviceSyncManager.registerDevice(formattedKey)
                        deviceSyncManager.startPolling(formattedKey)
                        Log.i(TAG, "Device registered after license activation")
                    } catch (e: Exception) {
                        Log.w(TAG, "Device registration failed (non-fatal): ${e.message}")
                    }
                } else {
                    // The failure reason is only logged; the UI gets false and error.
                    val err = result.exceptionOrNull()
                    Log.e(TAG, "License activation failed: ${err?.message ?: "unknown error"} (key=$maskedKey)")
                    _licenseResult.value = false
                    _activationState.value = "error"
                }
                // Reset activation state after feedback display
                kotlinx.coroutines.delay(1500)
                // Back to idle after the feedback has been shown.
                _activationState.value = "idle"
            } catch (e: Exception) {
                // Catches failures from the repository or the VPN wait; the error feedback is held
                // 1.2 s instead of 1.5 s.
                Log.e(TAG, "License activation error: ${e.message}", e)
                _licenseResult.value = false
                _activationState.value = "error"
                kotlinx.coroutines.delay(1200)
                _activationState.value = "idle"
            }
        }
    }

    /**
     * Runs as one coroutine so preferences and state are reset only after the disconnect wait.
     */
    fun deactivateLicense() {
        viewModelScope.launch {
            Log.i(TAG, "Deactivating license — disconnecting VPN, resetting server to auto")
            // 1. Disconnect VPN if connected/connecting
            if (vpnState.value is VpnState.Connected || vpnState.value is VpnState.Connecting) {
                // Only when on or connecting; otherwise the reset starts immediately.
                disconnect()
                // Waits at most 5 s; preferences and state are reset even if the tunnel has not
                // gone down.
                waitForDisconnect(5000)
            }
            // 2. Reset server to "auto" (free tier)
            prefs.edit()
                .putString("selected_server", "auto")
                .putBoolean("is_premium", false)
                .putString("cached_plan_name", "")
                .putBoolean("double_vpn", false)
                .apply()
            // 3. Reset protocol to AUTO (free tier default) + disable Double VPN
            _currentProtocol.value = VpnProtocol.AUTO
            // The Double VPN preference was written false just above, so flow and preference
            // agree.
            _doubleVpnEnabled.value = false
            // 4. Clear license cache & reset state
            runCatching { licenseRepo.clearCache() }
            // The cache clear runs inside runCatching, so its failure cannot stop the token and
            // state reset.
            _licenseResult.value = null
            // Tokens are removed, so later login checks and reverifyLoginOnResume treat the user
            // as logged out.
            tokenStore.clear()
            _isLoggedIn.value = false
            _isPremium.value = false
            _isProfessional.value = false
            // updatePlanDisplay right below writes these same FREE values again and persists them.
            _planDisplayName.value = ""
            // 5. Reset ALL display fields (isPremium, isProfessional, displayName)
            updatePlanDisplay(PlanType.FREE)
            val deviceId = devicePrefs.getString("device_id", "") ?: ""
            // Reconfigures the traffic monitor for FREE with the current device id.
            trafficMonitor.configure(PlanType.FREE, deviceId)
            Log.i(TAG, "License deactivated — UI reset to free tier")
        }
    }

    // ── Updates ──

    fun downloadUpdate(downloadUrl: String, version: String, sha256: String? = null) {
        // The optional hash is passed through to the update manager, whose progress shows in
        // updateState.
        updateManager.downloadAndInstall(downloadUrl, version, sha256)
    }

    fun installUpdate() {
        // Delegates to the update manager; this class keeps no update state of its own.
        updateManager.installUpdate()
    }

    fun dismissUpdate() {
        // Dismissing an update cancels its download.
        updateManager.cancelDownload()
    }

    // ── Observe connected protocol from engines ──

    private fun observeConnectedProtocol() {
        // Hysteria2 engine state
        viewModelScope.launch {
            // Only Connected updates the protocol; Disconnected and Error keep the last value so
            // the next connect reuses it.
            hysteria2Engine.state.collect { engineState ->
                if (engineState is VpnState.Connected) {
                    _currentProtocol.value = engineState.protocol
                }
            }
        }

        // Xray engine state
        viewModelScope.launch {
            xrayEngine.state.collect { engineState ->
                if (engineState is VpnState.Connected) {
                    _currentProtocol.value = engineState.protocol
                }
            }
        }

        // AmneziaWG engine state
        viewModelScope.launch {
            amneziaWGEngine.state.collect { engineState ->
                if (engineState is VpnState.Connected) {
                    _currentProtocol.value = engineState.protocol
                }
            }
        }

        // Cloak engine state
        viewModelScope.launch {
            cloakEngine.state.collect { engineState ->
                if (engineState is VpnState.Connected) {
                    _currentProtocol.value = engineState.protocol
                }
            }
        }

        // Global VPN state — mirror it into vpnState and update protocol
        viewModelScope.launch {
            // This collector is the only writer of _vpnState; the engine collectors above only
            // adjust the protocol.
            VpnForegroundService.globalVpnState.collect { globalState ->
                _vpnState.value = globalState
                // The protocol reported by the service replaces any stored or switched protocol
                // once connected.
                if (globalState is VpnState.Connected) {
                    _currentProtocol.value = globalState.protocol
                    // Don't override _userSelectedProtocol — it's the user's explicit choice
                }
            }
        }
    }

    /** The protocol chosen in the settings (`protocol`, as SettingsViewModel reads it) for the next connect. */
    fun loadProtocolSetting() {
        // Any stored name that is not a VpnProtocol constant makes valueOf throw, and runCatching
        // turns that into AUTO.
        _currentProtocol.value = runCatching { VpnProtocol.valueOf(prefs.getString("protocol", VpnProtocol.AUTO.name)!!) }
            .getOrDefault(VpnProtocol.AUTO)
    }

    /**
     * Only clears the flag.
     */
    fun dismissUpgradeModal() {
        _showUpgradeModal.value = false
    }

    /**
     * Re-verify login and license from server on app resume.
     */
    fun reverifyLoginOnResume() {
        // Reloads today's usage first, then re-checks the plan; both run in this one coroutine.
        viewModelScope.launch {
            // Runs even when the login check below fails, so usage is refreshed on every resume.
            trafficMonitor.loadTodayUsage()
            try {
                // Only the presence of a non-empty access token is checked; unlike init, no
                // refresh is attempted here.
                val hasJwt = tokenStore.getAccessToken().isNullOrEmpty().not()
                // Without a token the premium flags and cached is_premium are cleared, but
                // planDisplayName and the traffic monitor are left as they were.
                if (!hasJwt) {
                    _isLoggedIn.value = false
                    _isPremium.value = false
                    _isProfessional.value = false
                    prefs.edit().putBoolean("is_premium", false).apply()
                    return@launch
                }

                val result = licenseRepo.getLicenseByJwt()
                // A failed lookup leaves every flag as it was.
                if (result.isSuccess) {
                    val freshLicense = result.getOrNull()
                    val planType = freshLicense?.planType ?: PlanType.FREE
                    // Flags are set directly rather than through updatePlanDisplay, so the plan
                    // name, cached_plan_name and the traffic monitor's plan are not updated here.
                    _isPremium.value = planType != PlanType.FREE
                    _isProfessional.value = planType == PlanType.PROFESSIONAL
                    _isLoggedIn.value = true
                    prefs.edit().putBoolean("is_premium", _isPremium.value).apply()
                    Log.i(TAG, "reverifyLoginOnResume: planType=$planType, isPremium=${_isPremium.value}")
                } else {
                    // Only logged; the user keeps the state from before the resume.
                    Log.w(TAG, "reverifyLoginOnResume: API failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "reverifyLoginOnResume error: ${e.message}")
            }
        }
    }

    /**
     * Clears the network callback registered in init; viewModelScope's loops are cancelled by the
     * ViewModel itself.
     */
    override fun onCleared() {
        super.onCleared()
        // Unregistering throws when the callback is not registered; that exception is ignored.
        try { connectivityManager.unregisterNetworkCallback(networkChangeCallback) } catch (_: Exception) {}
    }

    /**
     * Launched from init and from each real-network onAvailable, so several refreshes can overlap;
     * the synchronized fetch keeps their requests one at a time.
     */
    private fun refreshNetworkEnv() {
        viewModelScope.launch {
            // Gives a newly available network a second to settle before the first request.
            kotlinx.coroutines.delay(1000)
            // Up to three tries, with 2 s after the first failure and 4 s after the second, so the
            // worst case waits about 7 s plus request timeouts.
            for (attempt in 1..3) {
                try {
                    val json = withContext(Dispatchers.IO) { fetchNetworkEnvJson() }
                    val data = JSONObject(json)
                    // A response with neither success status nor countryCode does not throw, so
                    // the next attempt starts at once without a delay.
                    if (data.optString("status") == "success" || data.has("countryCode")) {
                        parseAndApplyNetworkEnv(data)
                        return@launch
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Network env detection attempt $attempt/3 failed: ${e.message}")
                    // No delay after the third failure; control goes straight to the fallback.
                    if (attempt < 3) kotlinx.coroutines.delay(2000L * attempt)
                }
            }

            // HTTP API unavailable — try SIM/locale fallback
            applyFallbackNetworkEnv()
        }
    }

    // One lookup at a time: another's unbinding must not fall in the middle of this one's request.
    @Synchronized
    private fun fetchNetworkEnvJson(): String {
        // Looks for a physical network so the lookup reports the real connection rather than the
        // VPN exit.
        val cm = connectivityManager
        // Includes the VPN network while connected, hence the transport filter below.
        val allNetworks = cm.allNetworks

        // Find a real non-VPN network with internet
        val realNetwork = allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            // The first non-VPN network with internet capability is used; null capabilities
            // exclude a network.
            caps != null &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        // Only the fields that parseAndApplyNetworkEnv reads are requested.
        val url = URL("http://ip-api.com/json/?fields=status,country,countryCode,regionName,city,isp,org")

        // 8 s connect and 8 s read timeouts, so one attempt can take up to about 16 s before
        // throwing.
        fun readFromUrl(): String {
            val conn = url.openConnection()
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // Reads the whole body as text; the reader is closed by use even when reading throws.
            return conn.getInputStream().bufferedReader().use { it.readText() }
        }

        // With a physical network found, the request is forced onto it while the process is bound.
        if (realNetwork != null) {
            try {
                // Binding routes all of this process's new sockets through the physical network
                // until it is undone.
                cm.bindProcessToNetwork(realNetwork)
                return readFromUrl()
            } finally {
                // Runs in finally, so the process returns to default routing whether the read
                // succeeded or threw.
                cm.bindProcessToNetwork(null)
            }
        }

        // No real network found — try without binding
        return readFromUrl()
    }

    /**
     * Builds the three display strings and the country code from one response.
     */
    private fun parseAndApplyNetworkEnv(data: JSONObject) {
        // May be "", in which case none of the lookups below match and an empty code is stored.
        val countryCode = data.optString("countryCode", "")
        // Codes that add the DPI/TCP marker to the ISP line.
        val dpiRegions = setOf("RU", "CN", "IR", "TR", "SA", "QA")
        val COUNTRY_NAMES = mapOf(
            "RU" to "Россия", "CN" to "Китай", "IR" to "Иран",
            "TR" to "Турция", "SA" to "Саудовская Аравия", "QA" to "Катар",
            "US" to "США", "DE" to "Германия", "FR" to "Франция",
            "GB" to "Великобритания", "NL" to "Нидерланды", "JP" to "Япония",
            "SG" to "Сингапур", "FI" to "Финляндия", "CZ" to "Чехия",
            "HK" to "Гонконг", "KZ" to "Казахстан", "BY" to "Беларусь"
        )
        // Uses the local name when mapped, otherwise the response's country field, otherwise the
        // code itself.
        val country = COUNTRY_NAMES[countryCode] ?: data.optString("country", countryCode)
        val city = data.optString("city", "")
        // Falls back to org when isp is missing.
        val isp = data.optString("isp", data.optString("org", ""))
        // Set only for the listed codes and empty for all others.
        val block = if (countryCode in dpiRegions) "DPI/TCP" else ""

        // For "DE", city "Berlin" and ISP "Example ISP" this gives "Германия, Berlin, Example
        // ISP"; with every part empty it is "", not null.
        val envParts = listOf(country.ifEmpty { null }, city.ifEmpty { null }, isp.ifEmpty { null }, block.ifEmpty { null })
        _networkEnvInfo.value = envParts.filterNotNull().joinToString(", ")
        // Null when both country and city are empty, unlike networkEnvInfo above.
        _networkLocationInfo.value = listOf(country.ifEmpty { null }, city.ifEmpty { null }).filterNotNull().let { if (it.isEmpty()) null else it.joinToString(", ") }
        // Null when neither an ISP nor a marker is present.
        _networkIspInfo.value = listOf(isp.ifEmpty { null }, block.ifEmpty { null }).filterNotNull().let { if (it.isEmpty()) null else it.joinToString(", ") }
        // Stored as given, including "", which toggleVpn then treats as a non-RU user.
        _detectedCountryCode.value = countryCode
        Log.i(TAG, "Network env refreshed: ${_networkEnvInfo.value}, country=$countryCode")
    }

    /**
     * Used after every HTTP attempt failed; it reads only on-device data, so it needs no network.
     */
    private fun applyFallbackNetworkEnv() {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The SIM country is upper-cased to match the map keys; no TelephonyManager gives "".
        val simCountry = telephonyManager?.simCountryIso?.uppercase() ?: ""
        // The operator name fills the ISP position, since no HTTP ISP is available here.
        val carrier = telephonyManager?.networkOperatorName ?: ""
        // The default locale's region, used only when the SIM gives no country.
        val locale = Locale.getDefault().country.uppercase()

        // SIM country first, locale second; both blank leaves the fields untouched unless a
        // carrier name exists.
        val detectedCountry = simCountry.ifBlank { locale }
        // With nothing detected at all, the previous values, possibly cleared by onLost, stay as
        // they are.
        if (detectedCountry.isNotBlank() || carrier.isNotBlank()) {
            val dpiRegions = setOf("RU", "CN", "IR", "TR", "SA", "QA")
            val COUNTRY_NAMES = mapOf(
                "RU" to "Россия", "CN" to "Китай", "IR" to "Иран",
                "TR" to "Турция", "SA" to "Саудовская Аравия", "QA" to "Катар",
                "US" to "США", "DE" to "Германия", "FR" to "Франция",
                "GB" to "Великобритания"
            )
            // A smaller name map than the HTTP path; unmapped codes are shown as the code itself.
            val country = COUNTRY_NAMES[detectedCountry] ?: detectedCountry
            // The same DPI/TCP marker rule as the lookup path.
            val block = if (detectedCountry in dpiRegions) "DPI/TCP" else ""

            val parts = listOfNotNull(country.ifEmpty { null }, carrier.ifEmpty { null }, block.ifEmpty { null })
            // Fields are written only when at least one part is non-empty.
            if (parts.isNotEmpty()) {
                _networkEnvInfo.value = parts.joinToString(", ")
                // Only the country; this path has no city.
                _networkLocationInfo.value = country.ifEmpty { null }
                _networkIspInfo.value = listOf(carrier.ifEmpty { null }, block.ifEmpty { null })
                    .filterNotNull().let { if (it.isEmpty()) null else it.joinToString(", ") }
                // May come from the locale rather than the SIM, and still feeds the openrus
                // country rule in toggleVpn.
                _detectedCountryCode.value = detectedCountry
                Log.i(TAG, "Network env fallback (SIM/locale): ${_networkEnvInfo.value}")
            }
        }
    }

    // No-op
    fun openPlans() {}
}
