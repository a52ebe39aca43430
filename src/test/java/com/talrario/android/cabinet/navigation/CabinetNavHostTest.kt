/*
 * Drives the cabinet screen under Robolectric with a Compose test rule, hosting CabinetNavHost
 * inside a small NavHost that also carries the licence and auth routes. OAuth is faked: the
 * launcher lambda records provider names into a list, and a shared flow supplies the results that
 * come back. Each test then checks what the screen shows and what a real TokenStore, built over
 * the test application's storage, holds afterwards.
 */
package com.talrario.android.cabinet.navigation

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.oauth.OAuthLauncher.OAuthResult
import com.talrario.android.ui.screen.AuthScreen
import com.talrario.android.ui.screen.LicenseScreen
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CabinetNavHostTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = RuntimeEnvironment.getApplication()
    private val tokenStore = TokenStore(context)
    /**
     * The one-slot buffer lets tryEmit hand a result to the screen's collector without suspending,
     * so a test can push it straight after composing.
     */
    private val results = MutableSharedFlow<OAuthResult>(extraBufferCapacity = 1)
    /**
     * Records each provider key the cabinet asks to launch, such as "yandex" after the Yandex
     * button is tapped.
     */
    private val launched = mutableListOf<String>()

    /** The cabinet with the licence and auth routes, as the app's nav host joins them. */
    private fun showCabinet() = rule.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "cabinet") {
            // The cabinet gets the outer controller so its buttons can navigate to the sibling
            // license and auth routes.
            composable("cabinet") { CabinetNavHost(nav, tokenStore, { launched += it }, results) }
            composable("license") { LicenseScreen() }
            // Popping the stack returns to the cabinet route.
            composable("auth") { AuthScreen(onBack = { nav.popBackStack() }) }
        }
    }

    @Test
    fun providerTapLaunchesOAuth() {
        showCabinet()
        rule.onNodeWithText("Войти через Яндекс").performClick()
        // Exactly one launch request is expected, keyed by the provider name.
        assertEquals(listOf("yandex"), launched)
    }

    @Test
    fun successfulSignInStoresTokens() {
        showCabinet()
        // A success result carries the access token, the refresh token and a lifetime of 3600, and
        // the cabinet must persist both tokens.
        results.tryEmit(OAuthResult.Success("a1", "r1", 3600))
        rule.onNodeWithText("Вы вошли в аккаунт.").assertExists()
        assertEquals("a1" to "r1", tokenStore.getAccessToken() to tokenStore.getRefreshToken())
    }

    @Test
    fun signInErrorIsShownAndNothingStored() {
        showCabinet()
        results.tryEmit(OAuthResult.Error("access_denied"))
        // The error code itself is shown as the message.
        rule.onNodeWithText("access_denied").assertExists()
        assertNull(tokenStore.getAccessToken())
        assertNull(tokenStore.getRefreshToken())
    }

    @Test
    fun licenceShowsTheCachedPlanAndBackReturns() {
        tokenStore.saveTokens("a1", "r1", 3600)
        // Seeds the settings preferences from which the licence screen reads its cached plan, and
        // commit writes synchronously so the values exist before the screen composes.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("is_premium", true).putString("cached_plan_name", "ПРОФИ").commit()
        showCabinet()
        rule.onNodeWithText("Лицензия").performClick()
        rule.onNodeWithText("Тариф: ПРОФИ").assertExists()
        // System back goes through the activity's dispatcher on the UI thread, so the nav host
        // pops the licence route.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Личный кабинет").assertExists()
    }

    @Test
    fun authScreenSignsOutAndBackReturns() {
        tokenStore.saveTokens("a1", "r1", 3600)
        showCabinet()
        rule.onNodeWithText("Аккаунт").performClick()
        rule.onNodeWithText("Выйти").performClick()
        // After sign-out, TokenStore reports no tokens.
        assertFalse(tokenStore.hasTokens())
        rule.onNodeWithText("← Назад").performClick()
        // Back on the cabinet, the signed-out state shows the sign-in buttons again.
        rule.onNodeWithText("Войти через Google").assertExists()
    }
}
