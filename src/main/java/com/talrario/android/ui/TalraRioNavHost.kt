/*
 * Builds the app's root Compose navigation graph inside the theme, starting on "main" with a solid
 * dark box over it that fades out. One second after start, splashDone flips and the box's alpha
 * animates from 1 to 0 over 600 ms; when that finishes, the box is removed. The "welcome_shown"
 * flag in the "app_settings" preferences decides whether a first launch is redirected from main to
 * welcome, and both welcome callbacks set it. Main's callbacks open plans, cabinet or a web page;
 * cabinet is handed to CabinetNavHost with a TokenStore and an OAuth result flow.
 */
package com.talrario.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talrario.android.cabinet.navigation.CabinetNavHost
import com.talrario.android.data.local.TokenStore
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.screen.AuthScreen
import com.talrario.android.ui.screen.MainScreen
import com.talrario.android.ui.screen.WelcomeScreen
import com.talrario.android.ui.theme.TalraRioTheme

// Корневой nav-граф приложения со стартом на главном экране
// и сплэш-оверлеем, который плавно гаснет поверх него.
@Composable
fun TalraRioNavHost(
    onRequestVpnPermission: (VpnProtocol) -> Unit = {},
    onLaunchOAuth: (String) -> Unit = {}
) {
    TalraRioTheme {
        val navController = rememberNavController()
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Сплэш виден, пока не закончится анимация исчезновения.
        var showSplash by remember { mutableStateOf(true) }
        // splashDone only starts the fade; showSplash stays true until the fade ends, so the
        // overlay stays visible while it fades.
        var splashDone by remember { mutableStateOf(false) }
        // With the one-second delay, the target becomes 0 at about 1000 ms and alpha reaches 0
        // around 1600 ms; finishedListener then drops the overlay.
        val splashAlpha by animateFloatAsState(
            targetValue = if (splashDone) 0f else 1f,
            animationSpec = tween(600),
            label = "splashFade",
            finishedListener = { showSplash = false }
        )
        // Keyed on Unit, so the delay runs once when this composable enters composition, not on
        // each recomposition.
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(1000)
            splashDone = true
        }
        Box(modifier = Modifier.fillMaxSize()) {
        // The NavHost comes first in the Box, so the splash box added later is drawn on top of it.
        NavHost(navController = navController, startDestination = "main") {
            composable("welcome") {
                WelcomeScreen(
                    onShown = remember(prefs, navController) { {
                        // Помечаем welcome_shown и убираем welcome из back stack
                        prefs.edit().putBoolean("welcome_shown", true).apply()
                        // Removing welcome inclusively means Back from main does not return to the
                        // welcome screen.
                        navController.navigate("main") {
                            popUpTo("welcome") { inclusive = true }
                        }
                    } },
                    onSkip = remember(prefs, navController) { {
                        prefs.edit().putBoolean("welcome_shown", true).apply()
                        // Skipping sets the same flag but lands on plans instead of main.
                        navController.navigate("plans") {
                            popUpTo("welcome") { inclusive = true }
                        }
                    } }
                )
            }
            composable("main") {
                // The positional arguments are the VPN permission callback, navigation to plans,
                // the web opener and navigation to cabinet; the remember keys keep each lambda the
                // same object across recompositions.
                MainScreen(onRequestVpnPermission, remember(navController) { { navController.navigate("plans") } }, remember(context) { {
                    try {
                        val intent = CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build()
                        intent.launchUrl(context, Uri.parse("https://app.example/spa/"))
                    } catch (e: Exception) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/spa/"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                } }, remember(navController) { { navController.navigate("cabinet") } })
            }
            composable("license") {
                // The license and plans content comes from NavDestinations, which gets this
                // destination's scope and back stack entry.
                NavDestinations.licenseDestination(this, it)
            }
            composable("plans") { NavDestinations.plansDestination(this, it) }
            composable("auth") {
                AuthScreen(onBack = remember(navController) { { navController.popBackStack() } })
            }
            composable("cabinet") {
                // TokenStore зависит от Context.
                val localContext = LocalContext.current
                // Without keys, one TokenStore is kept for as long as the cabinet destination
                // stays composed.
                val tokenStore = remember { TokenStore(localContext) }
                CabinetNavHost(
                    navController = navController,
                    tokenStore = tokenStore,
                    onLaunchOAuth = onLaunchOAuth,
                    oauthResult = (localContext as? MainActivity)?.oauthResult ?: kotlinx.coroutines.flow.emptyFlow()
                )
            }
        }
        // A first start (welcome_shown unset) opens the welcome screen once, in place of main.
        LaunchedEffect(Unit) {
            // The redirect happens only while main is current; popping main inclusively means Back
            // from welcome does not reveal main.
            if (!prefs.getBoolean("welcome_shown", false) && navController.currentDestination?.route == "main") {
                navController.navigate("welcome") { popUpTo("main") { inclusive = true } }
            }
        }
            if (showSplash) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = splashAlpha }
                        .background(Color(0xFF0F1419))
                )
            }
        }
    }
}
