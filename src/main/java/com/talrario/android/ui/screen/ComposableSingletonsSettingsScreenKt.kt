package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talrario.android.R

/**
 * Each top-level value holds one shared instance, so every caller passes the same lambda object
 * instead of building a new one.
 */
internal val settingsFiveLambda = SettingsScreenLambdaFive

internal val settingsOneLambda = SettingsScreenLambdaOne

internal val settingsLambdaA = SettingsScreenLambdaA

/**
 * The RowScope receiver means this can only run inside a row-based content slot, such as a
 * button's.
 */
internal val fixNetworkLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.fix_network), color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val settingsSixLambda = SettingsScreenLambdaSix

internal val settingsLambdaB = SettingsScreenLambdaB

internal val settingsEightLambda = SettingsScreenLambdaEight

internal val settingsThreeLambda = SettingsScreenLambdaThree

internal val settingsFourLambda = SettingsScreenLambdaFour

internal val settingsSevenLambda = SettingsScreenLambdaSeven

internal val settingsTwoLambda = SettingsScreenLambdaTwo

internal val settingsLazyItemLambda = SettingsScreenLazyItemLambda
