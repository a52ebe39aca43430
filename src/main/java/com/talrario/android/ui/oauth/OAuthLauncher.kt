/*
 * Opens a provider's OAuth sign-in page in a Custom Tab and turns the deep link that comes back
 * into an OAuthResult on the result flow. The host calls bind to connect to the Custom Tabs
 * service of the first installed listed browser package. The connection callback stores a client
 * and session that launch later uses for the tab, and unbind releases them. launch builds the
 * sign-in URL and records a fresh random state in the companion. handleIntent accepts a callback
 * only when its state equals that recorded value, then clears it, so one sign-in yields at most
 * one result.
 */
package com.talrario.android.ui.oauth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Binds to Chrome's CustomTabsService and launches OAuth sign-in
 * in a Custom Tab.
 *
 * Deep Link: talrario://oauth/callback?access_token=...&refresh_token=...&expires_in=...&state=...
 */
class OAuthLauncher(
    private val activity: ComponentActivity
) {
    companion object {
        private const val TAG = "OAuthLauncher"
        private const val BASE_URL = "https://service.example/api/v1/auth/oauth"
        private const val DEEP_LINK_SCHEME = "talrario"
        private const val DEEP_LINK_HOST = "oauth"

        /** Deep link URI passed to the backend as redirect_uri. */
        val CALLBACK_URI: Uri = Uri.parse("talrario://$DEEP_LINK_HOST/callback")

        /**
         * Known Chrome package names in priority order.
         * Used for explicit package selection in CustomTabsIntent.
         */
        private val CHROME_PACKAGES = listOf(
            "com.android.chrome",      // stable
            "com.chrome.beta",         // beta
            "com.chrome.dev",          // dev
            "com.chrome.canary",       // canary
            "org.chromium.chrome"      // Chromium
        )

        /**
         * The state of the sign-in in progress, sent with [launch] and expected back in the
         * callback; null while none is. Kept for the process, so it outlives the activity.
         */
        @Volatile private var pendingState: String? = null
    }

    sealed class OAuthResult {
        data class Success(
            val accessToken: String,
            val refreshToken: String,
            val expiresIn: Long
        ) : OAuthResult()

        data class Error(val message: String) : OAuthResult()

        object Cancelled : OAuthResult()
    }

    // ── State ──
    private var customTabsClient: CustomTabsClient? = null
    /**
     * Null until the service connects, and again after a disconnect or unbind;
     * buildCustomTabsIntent passes it as is, so a tab launched before connection opens without a
     * session.
     */
    private var customTabsSession: CustomTabsSession? = null
    /**
     * Holds the return of bindCustomTabsService, so it stays false when binding failed and a later
     * bind can try again; it also keeps unbind from unbinding a connection that was never made.
     */
    private var isBound: Boolean = false

    // ── Result flow ──
    private val _result = MutableSharedFlow<OAuthResult>(extraBufferCapacity = 1)
    /**
     * With no replay and one extra buffer slot, tryEmit never suspends, but a result emitted while
     * nothing collects is not kept for a later collector, so collection must be active before
     * launch.
     */
    val result: SharedFlow<OAuthResult> = _result.asSharedFlow()

    // ── ServiceConnection for Custom Tabs ──
    private val serviceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            Log.i(TAG, "CustomTabsService connected: $name")
            customTabsClient = client
            // The session is created only once the client exists and lives until a disconnect or
            // unbind clears it.
            client.warmup(0) // hint Chrome to pre-initialize
            // Create a session used by launched Custom Tabs
            customTabsSession = client.newSession(SessionCallback())
        }

        // Clearing both makes later launches fall back to a session-less tab; isBound stays true,
        // so bind will not rebind until unbind runs.
        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "CustomTabsService disconnected")
            customTabsClient = null
            customTabsSession = null
        }
    }

    // ── Lifecycle ──

    /** Pre-warms and binds the Custom Tabs service. */
    fun bind() {
        // Repeated calls are no-ops while bound.
        if (isBound) return
        val chromePackage = findChromePackage(activity)
        // With no listed browser package nothing is bound; launch still works and opens an
        // unpinned tab with no session.
        if (chromePackage == null) {
            Log.w(TAG, "bind: Chrome not found, skipping pre-warm")
            return
        }
        isBound = CustomTabsClient.bindCustomTabsService(
            activity,
            chromePackage,
            serviceConnection
        )
        Log.i(TAG, "bind: bound=$isBound package=$chromePackage")
    }

    /** Releases the service connection. */
    fun unbind() {
        if (!isBound) return
        // unbindService can throw if the connection is no longer registered; the failure is only
        // logged and the state is reset anyway, so bind can start over.
        try {
            activity.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.w(TAG, "unbind: ${e.message}")
        }
        isBound = false
        customTabsClient = null
        customTabsSession = null
    }

    // ── Launch ──

    /**
     * Launch OAuth flow in Custom Tab.
     *
     * Opens: BASE_URL/{provider}?redirect_uri=talrario://oauth/callback&state=<random>
     */
    fun launch(provider: String) {
        // buildOAuthUrl also replaces pendingState, so starting a second sign-in causes the first
        // one's callback to be ignored.
        val authUrl = buildOAuthUrl(provider)
        Log.i(TAG, "launch: provider=$provider url=$authUrl")

        val customTabsIntent = buildCustomTabsIntent()
        try {
            // If no activity can handle the intent, the exception becomes an Error result rather
            // than a crash; pendingState stays as buildOAuthUrl set it.
            customTabsIntent.launchUrl(activity, authUrl)
        } catch (e: Exception) {
            Log.e(TAG, "launch: failed to open Custom Tab: ${e.message}", e)
            _result.tryEmit(OAuthResult.Error("Не удалось открыть браузер: ${e.message}"))
        }
    }

    /**
     * Handle deep link from OAuth callback.
     *
     * Expected format: talrario://oauth/callback?access_token=...&refresh_token=...&expires_in=...
     * Also handles error callback: ?error=...
     * A callback whose state is not that of the sign-in in progress is ignored.
     *
     * @return true if the deep link matched, false if unrecognized.
     */
    fun handleIntent(intent: Intent?): Boolean {
        // A null intent, or one without data, is not a callback.
        val data = intent?.data ?: return false
        if (data.scheme != DEEP_LINK_SCHEME || data.host != DEEP_LINK_HOST) {
            return false
        }
        val state = data.getQueryParameter("state")
        // Returning true marks the link as consumed even though it is ignored, so the caller does
        // not route it elsewhere; a stale or replayed callback yields no result.
        if (state == null || state != pendingState) {
            Log.w(TAG, "handleIntent: callback of no sign-in in progress, ignored")
            return true
        }
        // Cleared before the tokens are read, so the same callback delivered twice produces only
        // one result.
        pendingState = null

        val accessToken = data.getQueryParameter("access_token")
        if (!accessToken.isNullOrEmpty()) {
            val refreshToken = data.getQueryParameter("refresh_token") ?: ""
            // A missing or non-numeric expires_in, such as "abc", falls back to 3600, and a
            // missing refresh_token becomes an empty string.
            val expiresIn = data.getQueryParameter("expires_in")?.toLongOrNull() ?: 3600L

            Log.i(TAG, "handleIntent: OAuth success")
            _result.tryEmit(OAuthResult.Success(accessToken, refreshToken, expiresIn))
            return true
        }

        // Deep link matched pattern but no token — treat as error
        val error = data.getQueryParameter("error") ?: "Авторизация отменена"
        // Both an explicit error parameter and a bare callback with neither token nor error end as
        // Error, the latter carrying the fixed message.
        Log.w(TAG, "handleIntent: no access_token, error=$error")
        _result.tryEmit(OAuthResult.Error(error))
        return true
    }

    // ── Private helpers ──

    private fun buildOAuthUrl(provider: String): Uri {
        // The provider is lower-cased and added as a path segment, so "Demo" yields
        // .../auth/oauth/demo?redirect_uri=...&state=<uuid>; the builder encodes the query values,
        // and the generated UUID is stored as pendingState before the URL is returned.
        return Uri.parse(BASE_URL).buildUpon()
            .appendPath(provider.lowercase())
            .appendQueryParameter("redirect_uri", CALLBACK_URI.toString())
            .appendQueryParameter("state", UUID.randomUUID().toString().also { pendingState = it })
            .build()
    }

    /**
     * Asks for the dark scheme with a #0D0D0D toolbar and navigation bar, shows the page title,
     * and turns off the share, bookmark and download controls.
     */
    private fun buildCustomTabsIntent(): CustomTabsIntent {
        val colorParams = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(Color.parseColor("#0D0D0D"))
            .setNavigationBarColor(Color.parseColor("#0D0D0D"))
            .build()

        val builder = CustomTabsIntent.Builder(customTabsSession)
            .setShowTitle(true)
            .setDefaultColorSchemeParams(colorParams)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)

        // Pin the intent to the installed Chrome package.
        val chromePackage = findChromePackage(activity)
        // The package is looked up again at each launch rather than reused from bind, so it
        // reflects what is installed now; setPackage keeps the intent from resolving to another
        // browser.
        if (chromePackage != null) {
            Log.i(TAG, "buildCustomTabsIntent: using package=$chromePackage")
            return builder.build().apply {
                intent.setPackage(chromePackage)
            }
        }

        // No Chrome found: build without package constraint.
        return builder.build()
    }

    /**
     * Find the first installed Chrome package from CHROME_PACKAGES list.
     * Returns null if none found (device without Chrome).
     */
    private fun findChromePackage(context: Context): String? {
        // getPackageInfo throws for a package that is not installed, and the loop moves on to the
        // next entry; any other exception is treated the same way.
        val pm = context.packageManager
        for (pkg in CHROME_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0)
                return pkg
            } catch (_: Exception) {
                // Not installed, try next
            }
        }
        return null
    }

    /** Minimal CustomTabsCallback for the session. */
    private class SessionCallback : CustomTabsCallback()
}
