package com.talrario.android.ui

import android.content.res.Configuration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talrario.android.util.DeviceType
import com.talrario.android.util.DeviceTypeDetector

// ---------------------------------------------------------------------------
// Pure-function layout computation — testable outside Compose runtime
// ---------------------------------------------------------------------------

/**
 * Compute [LayoutConfig] from raw screen metrics.
 */
fun computeLayoutConfig(
    screenWidthDp: Int,
    screenHeightDp: Int,
    orientation: Int,
    deviceType: DeviceType,
    hasTouchscreen: Boolean = true,
): LayoutConfig {
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    // Compact height: landscape with < 440dp height
    val isCompactHeight = isLandscape && screenHeightDp < 440

    // Wide landscape: > 700dp in landscape
    val isWide = isLandscape && !isCompactHeight && screenWidthDp > 700

    // --- Content width fraction ---
    val contentWidthFraction = when {
        // Landscape is checked first, so a 1000dp-wide landscape tablet still gets 0.82 and never
        // the tablet value of 0.
        isLandscape -> 0.82f
        screenWidthDp < 360 -> 0.95f  // small phone: edge-to-edge
        screenWidthDp <= 600 -> 0.82f  // normal phone
        else -> 0f                      // tablet: centered with maxContentWidth
    }

    // --- Settings width fraction ---
    val settingsWidthFraction = 0.73f

    // --- Max content width ---
    val maxContentWidth: Dp? = when {
        // This cap is set exactly when the content width fraction is 0 (portrait wider than
        // 600dp). Exactly one of the two always limits content width.
        !isLandscape && screenWidthDp > 600 -> 500.dp
        else -> null
    }

    // --- Touch target size ---
    val touchTargetSizeDp = when (deviceType) {
        DeviceType.TV -> 48.dp
        DeviceType.HEAD_UNIT -> 56.dp
        DeviceType.TABLET -> 44.dp
        DeviceType.PHONE -> 44.dp
    }

    // --- Scale factors ---
    val scaleX = when {
        // Compact is checked before wide, but isWide already excludes compact height, so the order
        // has no effect here. scaleY repeats the same rule.
        isCompactHeight -> 0.80f
        isWide -> 1.20f
        else -> 1.0f
    }
    val scaleY = when {
        isCompactHeight -> 0.80f
        isWide -> 1.20f
        else -> 1.0f
    }

    return LayoutConfig(
        isLandscape = isLandscape,
        isCompactHeight = isCompactHeight,
        deviceType = deviceType,
        contentWidthFraction = contentWidthFraction,
        settingsWidthFraction = settingsWidthFraction,
        maxContentWidth = maxContentWidth,
        touchTargetSizeDp = touchTargetSizeDp,
        scaleX = scaleX,
        scaleY = scaleY,
        hasDpad = DeviceTypeDetector.hasDpad(deviceType),
        hasTouchscreen = hasTouchscreen,
    )
}

/**
 * Compute [SettingsLayoutMode] from raw screen metrics.
 *
 * Three modes based on available space:
 * 1. **SIDE_PANEL** — wide screen (> 960dp): side-by-side groups
 * 2. **SINGLE_COLUMN** — standard single-column layout
 * 3. **COMPACT_SCROLL** — compact height (landscape + height < 440): single-column with reduced padding
 */
fun computeSettingsLayoutMode(
    screenWidthDp: Int,
    screenHeightDp: Int,
    orientation: Int,
): SettingsLayoutMode {
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    return when {
        // Width is checked before height, so a 1000x400dp landscape screen gets SIDE_PANEL rather
        // than COMPACT_SCROLL. The 440dp limit matches isCompactHeight.
        screenWidthDp > 960 -> SettingsLayoutMode.SIDE_PANEL
        isLandscape && screenHeightDp < 440 -> SettingsLayoutMode.COMPACT_SCROLL
        else -> SettingsLayoutMode.SINGLE_COLUMN
    }
}

// ---------------------------------------------------------------------------
// Helper functions — pure, testable
// ---------------------------------------------------------------------------

/**
 * Returns true if blur fallback should be used (API level below 31).
 */
fun useBlurFallback(apiLevel: Int): Boolean = apiLevel < 31

/**
 * Returns true if legacy insets path should be used (API level below 30).
 */
fun useLegacyInsets(apiLevel: Int): Boolean = apiLevel < 30

/**
 * Layout metrics for the current screen, built by [computeLayoutConfig].
 */
data class LayoutConfig(
    val isLandscape: Boolean,
    val isCompactHeight: Boolean,
    val deviceType: DeviceType,
    val contentWidthFraction: Float,
    val settingsWidthFraction: Float,
    val maxContentWidth: Dp?,
    val touchTargetSizeDp: Dp,
    val scaleX: Float,
    val scaleY: Float,
    val hasDpad: Boolean,
    val hasTouchscreen: Boolean,
) {
    val minTouchTarget: Dp get() = touchTargetSizeDp
}

enum class SettingsLayoutMode {
    SIDE_PANEL,
    SINGLE_COLUMN,
    COMPACT_SCROLL
}
