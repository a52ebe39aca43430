/*
 * Holds the plans and licence screens as composable lambdas that the navigation host can use
 * directly as route content.
 */
package com.talrario.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.talrario.android.ui.screen.LicenseScreen
import com.talrario.android.ui.screen.PlansScreen

// Composable destinations used by the navigation host for the plans and license routes.
object NavDestinations {

    @JvmField
    val plansDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { PlansScreen() }

    @JvmField
    val licenseDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { LicenseScreen() }
}
