package com.talrario.android.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.talrario.android.data.local.TokenStore
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.ui.oauth.OAuthLauncher
import com.talrario.android.util.DeviceType
import com.talrario.android.util.DeviceTypeDetector
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    @Inject lateinit var tokenStore: TokenStore

    // ---- OAuth launcher (created lazily) ----
    val oauthLauncher: OAuthLauncher by lazy { OAuthLauncher(this) }

    // Track VPN state before OAuth so we can restore it afterwards
    private var vpnWasConnectedBeforeOAuth: Boolean = false

    // Expose OAuth result events to composables via SharedFlow
    private val _oauthResult = MutableSharedFlow<OAuthLauncher.OAuthResult>(extraBufferCapacity = 1)
    /**
     * With no replay, a result emitted while nothing collects is dropped. The one-slot buffer lets
     * tryEmit succeed without suspending while a collector is busy.
     */
    val oauthResult: SharedFlow<OAuthLauncher.OAuthResult> = _oauthResult.asSharedFlow()

    /**
     * Protocol to connect with once VPN permission is granted.
     */
    var pendingProtocol: VpnProtocol = VpnProtocol.AUTO

    // Starts the VPN service with [pendingProtocol] when the user grants permission
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        Log.i(TAG, "VPN permission result: ${result.resultCode} (OK=${Activity.RESULT_OK})")
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnService(pendingProtocol)
        } else {
            Log.w(TAG, "VPN permission denied by user")
        }
        // This runs after either outcome, so focus returns to the window once the system dialog
        // closes.
        window.decorView.post {
            window.decorView.requestFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen may be unavailable on some devices; keep launching without it.
        try {
            // installSplashScreen must come before super.onCreate. If it fails, the activity
            // continues without a splash.
            installSplashScreen()
        } catch (e: Exception) {
            Log.w(TAG, "Splash screen unavailable (Android 8?): ${e.message}")
        }

        super.onCreate(savedInstanceState)

        // Finish a duplicate MAIN/LAUNCHER instance that is not the task root.
        if (!isTaskRoot && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
            intent?.action == Intent.ACTION_MAIN) {
            // A launcher start on top of an existing task ends here, before any setup, content or
            // permission prompt runs.
            finish()
            return
        }

        try { enableEdgeToEdge() } catch (e: Exception) {
            Log.w(TAG, "enableEdgeToEdge unavailable: ${e.message}")
        }

        // Force correct orientation for this device (before setContent)
        setupOrientation()

        // Transparent status bar
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // Bind the OAuth launcher to this activity
        oauthLauncher.bind()

        // Collect OAuth results
        lifecycleScope.launch {
            oauthLauncher.result.collect { result ->
                when (result) {
                    is OAuthLauncher.OAuthResult.Success -> {
                        Log.i(TAG, "OAuth success")
                        // Stored here, so a sign-in that comes back while no screen listens is kept.
                        tokenStore.saveTokens(result.accessToken, result.refreshToken, result.expiresIn)
                        // Push result to all composables
                        _oauthResult.tryEmit(result)
                        // Restore VPN if it was running before OAuth
                        if (vpnWasConnectedBeforeOAuth) {
                            resumeVpnAfterOAuth()
                        }
                    }
                    is OAuthLauncher.OAuthResult.Error -> {
                        Log.e(TAG, "OAuth error: ${result.message}")
                        _oauthResult.tryEmit(result)
                        // A failed or refused login also gives back the VPN it turned off.
                        if (vpnWasConnectedBeforeOAuth) {
                            resumeVpnAfterOAuth()
                        }
                    }
                    OAuthLauncher.OAuthResult.Cancelled -> {}
                }
            }
        }

        setContent {
            TalraRioNavHost(
                onRequestVpnPermission = { protocol -> requestVpnPermission(protocol) },
                onLaunchOAuth = { provider -> launchOAuth(provider) },
            )
        }

        // TV: request initial focus on the D-pad-navigable activity root
        setupTvFocus()

        // Ask for VPN permission up front if it has not been granted yet
        preRequestVpnPermission()

        // Handle an OAuth deep link in the launch intent
        handleOAuthDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first, so intent reads return the newest intent. handleOAuthDeepLink may
        // then replace it.
        setIntent(intent)
        handleOAuthDeepLink(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        oauthLauncher.unbind()
    }

    /**
     * On TV, make the decorView focusable again and request focus whenever
     * the window regains focus, so D-pad events can still reach Compose.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && DeviceTypeDetector.detect(this) == DeviceType.TV) {
            Log.i(TAG, "Window focus regained on TV, restoring decorView focus")
            val root = window.decorView
            root.isFocusable = true
            root.isFocusableInTouchMode = true
            root.requestFocus()
        }
    }

    /**
     * Launch OAuth for the given provider.
     * If VPN is connected or connecting, disconnect first and restore after login.
     */
    fun launchOAuth(provider: String) {
        Log.i(TAG, "launchOAuth: provider=$provider")
        // Disconnect VPN first if connected, restore after OAuth completes
        val currentState = VpnForegroundService.globalVpnState.value
        // Connecting also counts, so an attempt still in progress is stopped now and resumed after
        // login.
        vpnWasConnectedBeforeOAuth = currentState is VpnState.Connected || currentState is VpnState.Connecting
        if (vpnWasConnectedBeforeOAuth) {
            Log.i(TAG, "launchOAuth: disconnecting VPN before OAuth")
            val disconnectIntent = Intent(this, VpnForegroundService::class.java).apply {
                action = "com.talrario.android.ACTION_DISCONNECT"
            }
            startService(disconnectIntent)
            // The login waits a fixed 500 ms after the disconnect is sent. It does not check that
            // the state actually changed.
            window.decorView.postDelayed({
                oauthLauncher.launch(provider)
            }, 500)
        } else {
            oauthLauncher.launch(provider)
        }
    }

    /**
     * Request VPN permission, then start the VPN service with the selected protocol.
     *
     * @param protocol the selected VPN protocol (defaults to AUTO)
     */
    fun requestVpnPermission(protocol: VpnProtocol = VpnProtocol.AUTO) {
        Log.i(TAG, "requestVpnPermission: protocol=$protocol")
        // The protocol is stored before prepare because the permission callback has no protocol of
        // its own and reads this field.
        pendingProtocol = protocol
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startVpnService(protocol)    // already granted (previous grant)
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    private fun handleOAuthDeepLink(intent: Intent) {
        val handled = oauthLauncher.handleIntent(intent)
        if (handled) {
            // Replace the handled intent with a plain one
            setIntent(Intent(this, MainActivity::class.java))
        }
    }

    private fun resumeVpnAfterOAuth() {
        Log.i(TAG, "resumeVpnAfterOAuth: restoring VPN")
        // The flag is cleared before the delay, so a second success within that second does not
        // schedule another reconnect.
        vpnWasConnectedBeforeOAuth = false
        // Reconnect after a short delay
        window.decorView.postDelayed({
            // This reconnects with the protocol of the latest request and runs the permission
            // check again.
            requestVpnPermission(pendingProtocol)
        }, 1000)
    }

    private fun startVpnService(protocol: VpnProtocol) {
        Log.i(TAG, "startVpnService: protocol=$protocol")
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        // Both options default to false when never set.
        val allTraffic = prefs.getBoolean("all_traffic", false)
        val doubleVpn = prefs.getBoolean("double_vpn", false)
        val serviceIntent = Intent(this, VpnForegroundService::class.java).apply {
            action = "com.talrario.android.ACTION_CONNECT"
            // The protocol is sent by enum name, so renaming a VpnProtocol constant changes the
            // value the service receives.
            putExtra("extra_protocol", protocol.name)
            putExtra("extra_all_traffic", allTraffic)
            putExtra("extra_double_vpn", doubleVpn)
        }
        startForegroundService(serviceIntent)

        // TV: restore focus to the root view at several delays after
        // starting the service.
        if (DeviceTypeDetector.detect(this) == DeviceType.TV) {
            // Focus is restored 0.5, 1.5, 3 and 5 s after start. Each attempt is skipped once the
            // activity is finishing or destroyed.
            val retryDelays = longArrayOf(500, 1500, 3000, 5000)
            for (delay in retryDelays) {
                window.decorView.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        val root = window.decorView
                        root.isFocusable = true
                        root.isFocusableInTouchMode = true
                        root.requestFocus()
                    }
                }, delay)
            }
        }
    }

    private fun setupOrientation() {
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val deviceType = DeviceTypeDetector.detect(this)

        // One-time: enable forced landscape on landscape-first device types
        // (landscape_synced flag ensures this only runs once).
        if (DeviceTypeDetector.isLandscapeDevice(deviceType)
            && !prefs.getBoolean("force_landscape", false)
            && !prefs.getBoolean("landscape_synced", false)) {
            // Both flags are written together. landscape_synced stops this from turning
            // force_landscape back on after the user disables it.
            prefs.edit()
                .putBoolean("force_landscape", true)
                .putBoolean("landscape_synced", true)
                .apply()
        }

        val forceLandscape = prefs.getBoolean("force_landscape", false)
        // Forced landscape overrides the per-device orientation below.
        requestedOrientation = if (forceLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else when (deviceType) {
            DeviceType.PHONE -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            DeviceType.TABLET -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            DeviceType.HEAD_UNIT, DeviceType.TV -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        Log.i(TAG, "Orientation: deviceType=$deviceType requestedOrientation=$requestedOrientation")
    }

    /**
     * On TV devices, make the root view focusable and request D-pad focus
     * after launch.
     */
    private fun setupTvFocus() {
        if (DeviceTypeDetector.detect(this) == DeviceType.TV) {
            // This is posted so it runs after setContent has attached the view hierarchy.
            window.decorView.post {
                val root = window.decorView
                root.isFocusable = true
                root.isFocusableInTouchMode = true
                root.requestFocus()
            }
        }
    }

    /**
     * Show the VPN permission dialog at startup if permission is not
     * already granted.
     */
    private fun preRequestVpnPermission() {
        // This runs on every launch until permission is granted. Granting here also starts the VPN
        // through the shared callback, using pendingProtocol (AUTO unless set earlier).
        val intent = VpnService.prepare(this)
        if (intent != null) {
            Log.i(TAG, "Pre-requesting VPN permission at startup")
            vpnPermissionLauncher.launch(intent)
        }
    }
}
