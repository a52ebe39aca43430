/*
 * Holds reusable welcome-screen button contents, typed as RowScope composables so they fit
 * Material3 button content slots.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talrario.android.R

internal val welcomeCloseLabel: @Composable (RowScope.() -> Unit) = { Text("✕", color = Color.White, fontSize = 20.sp) }

/**
 * Dimmed to 70% opacity white, lighter than the close label.
 */
internal val welcomeNotNowLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.welcome_not_now), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp) }

/**
 * No colour is set, so the text takes the surrounding button's content colour.
 */
internal val welcomePurchaseLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.welcome_purchase), fontSize = 16.sp, fontWeight = FontWeight.Medium) }
