/*
 * Backs the settings screen by saving each user choice to the "app_settings" SharedPreferences and
 * mirroring it into StateFlows that the UI collects. When created, it launches two loads: the
 * installed-app list and the server list from the API, which is grouped into per-country or
 * per-city locations. License activation normalizes the key, calls the repository, caches the
 * premium flag and plan name, and then registers the device and starts polling. Some writes also
 * set flag keys (exclusions_changed_reconnect, server_changed_reconnect, vpn_disconnect_requested)
 * in the same preferences, for code that reads them to act on. Update checks go through
 * AppUpdateManager, and its state is turned into short-lived status strings.
 */
package com.talrario.android.ui.viewmodel

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.BuildConfig
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.ServerEntryDto
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.InstalledApp
import com.talrario.android.util.InstalledAppsProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The application Context is injected, so the ViewModel does not hold a reference to an Activity
 * that it could outlive.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val licenseRepo: LicenseRepository,
    private val deviceSyncManager: DeviceSyncManager,
    private val appUpdateManager: AppUpdateManager,
    private val api: TalrarioApi
) : ViewModel() {
    /**
     * The map keys must match the API's country strings exactly; buildServerLocations drops any
     * server whose country is not listed here.
     */
    companion object {
        private const val TAG = "SettingsViewModel"

        /** Maps server country names from API to ISO country codes. */
        private val COUNTRY_NAME_TO_CODE = mapOf(
            "Japan" to "jp", "Singapore" to "sg", "Netherlands" to "nl",
            "Germany" to "de", "Czech Republic" to "cz", "France" to "fr",
            "Hong Kong" to "hk", "Finland" to "fi",
            "United States" to "us", "Russia" to "ru", "Serbia" to "rs",
            "China" to "cn", "United Kingdom" to "gb"
        )
    }

    /**
     * Every setter writes to this file before updating its flow, so loadSettings restores the same
     * values the next time the ViewModel is created.
     */
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Property initializers run in source order, so prefs must be declared above this line for
     * loadSettings (and the later loadExcludedApps) to read it.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings

    // Dynamic server locations from API (empty until fetched)
    private val _serverLocations = MutableStateFlow<List<ServerLocation>>(emptyList())
    /**
     * This list stays empty if the fetch fails or the response is not marked successful.
     */
    val serverLocations: StateFlow<List<ServerLocation>> = _serverLocations.asStateFlow()

    // ISO country codes of countries that have servers in the API list.
    private val _realCountryCodes = MutableStateFlow<Set<String>>(emptySet())
    /**
     * This set holds only codes from COUNTRY_NAME_TO_CODE, so a country missing from that map
     * never appears here even if it has servers.
     */
    val realCountryCodes: StateFlow<Set<String>> = _realCountryCodes.asStateFlow()

    // Premium status cached in SharedPreferences
    private val _isPremium = MutableStateFlow(prefs.getBoolean("is_premium", false))
    val isPremium: StateFlow<Boolean> = _isPremium

    /**
     * The value moves idle → loading → success or error, and then returns to idle after a delay
     * set in activateLicense.
     */
    private val _activationState = MutableStateFlow("idle")
    val activationState: StateFlow<String> = _activationState.asStateFlow()

    private val _excludedApps = MutableStateFlow(loadExcludedApps())
    val excludedApps: StateFlow<Set<String>> = _excludedApps.asStateFlow()

    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps: StateFlow<List<InstalledApp>> = _installedApps.asStateFlow()

    private val _appsLoading = MutableStateFlow(false)
    val appsLoading: StateFlow<Boolean> = _appsLoading.asStateFlow()

    /**
     * Both launches write flows declared above this block; declared below it, they would not yet
     * be initialized when the coroutines start.
     */
    init {
        loadInstalledApps()
        fetchServersFromApi()
    }

    // Update check state
    private val _updateCheckState = MutableStateFlow("idle")
    val updateCheckState: StateFlow<String> = _updateCheckState.asStateFlow()

    val updateState: StateFlow<AppUpdateManager.UpdateState> = appUpdateManager.state

    /**
     * This re-reads the cached flag, because code elsewhere may change is_premium without going
     * through this ViewModel.
     */
    fun refreshPremiumState() {
        _isPremium.value = prefs.getBoolean("is_premium", false)
    }

    private fun loadSettings(): AppSettings {
        val saved = try {
            // A stored name that is not a VpnProtocol constant makes valueOf throw, and the catch
            // then falls back to AUTO.
            VpnProtocol.valueOf(prefs.getString("protocol", VpnProtocol.AUTO.name)!!)
        } catch (e: Throwable) {
            VpnProtocol.AUTO
        }
        return AppSettings(
            selectedProtocol = saved,
            splitTunnelingEnabled = prefs.getBoolean("split_tunneling", true),
            alwaysOnEnabled = prefs.getBoolean("always_on", false),
            killSwitchEnabled = prefs.getBoolean("kill_switch", false),
            autoConnectEnabled = prefs.getBoolean("auto_connect", false),
            language = prefs.getString("language", if (BuildConfig.IS_IRAN_BUILD) "fa" else "ru") ?: "ru",
            bgMode = prefs.getString("bg_mode", "matrix") ?: "matrix",
            selectedServer = prefs.getString("selected_server", "auto") ?: "auto",
            forceLandscape = prefs.getBoolean("force_landscape", false)
        )
    }

    /**
     * Each setter follows the same pattern: apply() queues the disk write, and the flow updates
     * right away.
     */
    fun setProtocol(p: VpnProtocol) {
        prefs.edit().putString("protocol", p.name).apply()
        _settings.value = _settings.value.copy(selectedProtocol = p)
    }

    fun setSplitTunneling(enabled: Boolean) {
        prefs.edit().putBoolean("split_tunneling", enabled).apply()
        _settings.value = _settings.value.copy(splitTunnelingEnabled = enabled)
    }

    fun setAlwaysOn(enabled: Boolean) {
        prefs.edit().putBoolean("always_on", enabled).apply()
        _settings.value = _settings.value.copy(alwaysOnEnabled = enabled)
    }

    fun setKillSwitch(enabled: Boolean) {
        prefs.edit().putBoolean("kill_switch", enabled).apply()
        _settings.value = _settings.value.copy(killSwitchEnabled = enabled)
    }

    fun setAutoConnect(enabled: Boolean) {
        prefs.edit().putBoolean("auto_connect", enabled).apply()
        _settings.value = _settings.value.copy(autoConnectEnabled = enabled)
    }

    // Excluded apps management
    private fun loadExcludedApps(): Set<String> {
        // A set returned by getStringSet must not be modified, so toSet gives this ViewModel its
        // own copy.
        return prefs.getStringSet("excluded_apps", emptySet())?.toSet() ?: emptySet()
    }

    /**
     * This can be called again to refresh. If loading fails, the previous list is kept and
     * appsLoading is still cleared in finally.
     */
    fun loadInstalledApps() {
        viewModelScope.launch {
            _appsLoading.value = true
            try {
                _installedApps.value = InstalledAppsProvider.getInstalledApps(context)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to load installed apps: ${e.message}", e)
            } finally {
                _appsLoading.value = false
            }
        }
    }

    private fun fetchServersFromApi() {
        viewModelScope.launch {
            try {
                val resp = api.getServers()
                // When success is false or data is null, the existing locations are left
                // untouched.
                if (resp.success && resp.data != null) {
                    val servers = resp.data.servers
                    buildServerLocations(servers)
                    android.util.Log.i(TAG, "Fetched ${servers.size} servers from API")
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Failed to fetch servers from API: ${e.message}")
            }
        }
    }

    /**
     * Build ServerLocation list from API server data.
     * Groups by country, creates one ServerLocation per country (or per city if multiple cities).
     * Also populates realCountryCodes with every known country that has servers.
     */
    private fun buildServerLocations(servers: List<ServerEntryDto>) {
        val countriesWithServers = mutableSetOf<String>()
        // countryCode:city → (countryName, city, serverCount)
        val grouped = mutableMapOf<String, Triple<String, String, Int>>()
        for (server in servers) {
            // Servers whose country name is not in the map are skipped entirely.
            val code = COUNTRY_NAME_TO_CODE[server.country] ?: continue
            countriesWithServers.add(code)
            // Grouping by code and city counts servers per city; for example, three Tokyo entries
            // become jp:Tokyo → (Japan, Tokyo, 3).
            val key = "$code:${server.city}"
            val existing = grouped[key]
            if (existing != null) {
                grouped[key] = Triple(existing.first, existing.second, existing.third + 1)
            } else {
                grouped[key] = Triple(server.country, server.city, 1)
            }
        }

        val result = mutableListOf<ServerLocation>()
        val countryCitiesSeen = mutableSetOf<String>()
        // The number of distinct cities per country code decides below whether that country is
        // shown as one entry or split by city.
        val cityCountMap = mutableMapOf<String, Int>()
        for ((key, _) in grouped) {
            val code = key.split(":")[0]
            cityCountMap[code] = (cityCountMap[code] ?: 0) + 1
        }

        // Example: two Frankfurt, one Berlin and three Tokyo servers give de:Frankfurt(2) and
        // de:Berlin(1) as separate entries, plus a single jp entry with city Tokyo and count 3.
        // The order follows the insertion order of mutableMapOf.
        for ((key, value) in grouped) {
            val code = key.split(":")[0]
            val (_, cityName, _) = value
            val totalForCountry = cityCountMap[code] ?: 0

            if (totalForCountry > 1) {
                // Multiple cities → show each city separately
                result.add(ServerLocation(
                    code = "$code:$cityName",
                    countryCode = code,
                    city = cityName,
                    serverCount = value.third
                ))
            } else {
                // Single city → show country level with city as subtitle
                if (code !in countryCitiesSeen) {
                    countryCitiesSeen.add(code)
                    result.add(ServerLocation(
                        code = code,
                        countryCode = code,
                        city = cityName,
                        serverCount = value.third
                    ))
                }
            }
        }

        // Both flows are replaced at the end, so collectors never see a partly built list.
        _serverLocations.value = result
        _realCountryCodes.value = countriesWithServers
    }

    fun toggleAppExclusion(packageName: String) {
        // Working on a fresh copy means the flow receives a new set rather than a mutated version
        // of the set it already holds.
        val current = _excludedApps.value.toMutableSet()
        if (current.contains(packageName)) {
            current.remove(packageName)
        } else {
            current.add(packageName)
        }
        prefs.edit().putStringSet("excluded_apps", current).apply()
        _excludedApps.value = current
        // Signal that exclusions changed so the VPN can reconnect
        prefs.edit().putBoolean("exclusions_changed_reconnect", true).apply()
    }

    /**
     * This reads the current snapshot once, so a caller that needs updates should collect
     * excludedApps instead.
     */
    fun isAppExcluded(packageName: String): Boolean {
        return _excludedApps.value.contains(packageName)
    }

    /**
     * On Android 13 and later, LocaleManager applies a per-app locale from the BCP-47 tag, such as
     * "fa". On older versions, the value is only stored.
     */
    fun setLanguage(lang: String) {
        prefs.edit().putString("language", lang).apply()
        _settings.value = _settings.value.copy(language = lang)

        // Apply app locale on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = context.getSystemService(LocaleManager::class.java)
            lm?.applicationLocales = LocaleList.forLanguageTags(lang)
        }
    }

    fun setBgMode(mode: String) {
        prefs.edit().putString("bg_mode", mode).apply()
        _settings.value = _settings.value.copy(bgMode = mode)
    }

    fun setForceLandscape(enabled: Boolean) {
        prefs.edit().putBoolean("force_landscape", enabled).apply()
        _settings.value = _settings.value.copy(forceLandscape = enabled)
    }

    /**
     * The previous value comes from the preferences, not the flow. For example, choosing "auto"
     * when "auto" is stored sets no reconnect flag.
     */
    fun setSelectedServer(server: String) {
        // Signal VPN reconnect if server actually changed
        val prev = prefs.getString("selected_server", "auto") ?: "auto"
        // commit() writes synchronously, unlike the other setters, so the new server and the flag
        // are on disk before this method returns.
        prefs.edit().putString("selected_server", server).commit()
        _settings.value = _settings.value.copy(selectedServer = server)
        if (server != prev) {
            prefs.edit().putBoolean("server_changed_reconnect", true).commit()
        }
    }

    /**
     * For example, "ab12-cd34 ef56" becomes "AB12CD34EF56" and then "AB12-CD34-EF56". Keys shorter
     * than 8 characters return without changing activationState.
     */
    fun activateLicense(key: String) {
        // Normalize: remove all non-alphanumerics, uppercase, then re-format in groups of 4 joined by "-"
        val clean = key.replace(Regex("[^A-Za-z0-9]"), "").uppercase()
        android.util.Log.i(TAG, "activateLicense called (${clean.length} chars)")
        if (clean.length < 8) {
            android.util.Log.w(TAG, "Key too short (${clean.length} < 8), ignoring")
            return
        }
        // The last group can be shorter than four; a 10-character key gives "XXXX-XXXX-XX".
        val formatted = clean.chunked(4).joinToString("-")

        viewModelScope.launch {
            _activationState.value = "loading"
            try {
                val result = licenseRepo.activateLicense(formatted)
                if (result.isSuccess) {
                    val info = result.getOrNull()
                    // A successful result with null info, or with the FREE plan, is stored as not
                    // premium.
                    val premium = info != null && info.planType != PlanType.FREE
                    // The stored label is in Russian. FREE and null map to an empty string.
                    val planName = when (info?.planType) {
                        PlanType.BASIC -> "БАЗОВЫЙ"
                        PlanType.STANDARD -> "СТАНДАРТНЫЙ"
                        PlanType.OPTIMAL -> "ОПТИМАЛЬНЫЙ"
                        PlanType.PRO, PlanType.PROFESSIONAL -> "ПРОФИ"
                        PlanType.BUSINESS -> "БИЗНЕС"
                        PlanType.CORPORATE -> "КОРПОРАТИВНЫЙ"
                        else -> ""
                    }
                    prefs.edit()
                        .putBoolean("is_premium", premium)
                        .putString("cached_plan_name", planName)
                        .apply()
                    _isPremium.value = premium
                    _activationState.value = "success"

                    // Register device, then start polling; failures here don't fail activation
                    try {
                        deviceSyncManager.registerDevice(formatted)
                        deviceSyncManager.startPolling(formatted)
                    } catch (deviceEx: Exception) {
                    }
                } else {
                    _activationState.value = "error"
                }
                // The result stays visible for 1500 ms on a normal outcome, or 1200 ms when the
                // call throws, before returning to idle.
                delay(1500)
                _activationState.value = "idle"
            } catch (e: Exception) {
                android.util.Log.e(TAG, "License activation error: ${e.message}", e)
                _activationState.value = "error"
                delay(1200)
                _activationState.value = "idle"
            }
        }
    }

    /**
     * Deactivate the current license.
     *
     * Clears the repository cache, resets is_premium and selected_server (to auto)
     * and requests a VPN disconnect.
     */
    fun deactivateLicense(onComplete: (() -> Unit)? = null) {
        // Repository cache errors are ignored via runCatching, so the preferences are reset and
        // onComplete runs even if clearing fails. onComplete runs inside viewModelScope, which
        // uses the main dispatcher.
        viewModelScope.launch {
            android.util.Log.i(TAG, "Deactivating license")

            // Clear cached license data via repository
            runCatching { licenseRepo.clearCache() }

            // Clear SharedPreferences
            prefs.edit()
                .putBoolean("is_premium", false)
                .putString("selected_server", "auto")
                .putBoolean("vpn_disconnect_requested", true)
                .apply()

            _isPremium.value = false
            _settings.value = _settings.value.copy(selectedServer = "auto")

            android.util.Log.i(TAG, "License deactivated, VPN disconnect requested")
            onComplete?.invoke()
        }
    }

    /**
     * The state is read right after checkForUpdate returns, so the result depends on the manager
     * having updated its state by then. "available" stays set; "error" and "upToDate" go back to
     * idle after 4 s, or after 3 s when the call throws.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            _updateCheckState.value = "checking"
            try {
                appUpdateManager.checkForUpdate()
                _updateCheckState.value = when (updateState.value) {
                    is AppUpdateManager.UpdateState.Available -> "available"
                    is AppUpdateManager.UpdateState.Error -> "error"
                    else -> "upToDate"
                }
                // Keep "available" visible until UI reads it; reset error/upToDate after delay
                if (_updateCheckState.value != "available") {
                    delay(4000)
                    _updateCheckState.value = "idle"
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Update check failed: ${e.message}")
                _updateCheckState.value = "error"
                delay(3000)
                _updateCheckState.value = "idle"
            }
        }
    }

    /**
     * The arguments are passed unchanged; sha256 may be null.
     */
    fun downloadAndInstallUpdate(downloadUrl: String, version: String, sha256: String? = null) {
        appUpdateManager.downloadAndInstall(downloadUrl, version, sha256)
    }

    /**
     * This delegates to the manager, which acts on whatever download it has already completed.
     */
    fun installUpdate() {
        appUpdateManager.installUpdate()
    }
}
