package com.talrario.android.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Utility to detect the current device type at runtime.
 * Uses {@link UiModeManager} for Android TV / Head Unit detection
 * and screen configuration for Phone vs Tablet distinction.
 */
object DeviceTypeDetector {

    /**
     * Detects the current device type using UiModeManager and Configuration.
     *
     * Detection order:
     * 1. UI_MODE_TYPE_TELEVISION (4) → [DeviceType.TV]
     * 2. UI_MODE_TYPE_CAR (3) → [DeviceType.HEAD_UNIT]
     * 3. smallestScreenWidthDp >= 600 → [DeviceType.TABLET]
     * 4. smallestScreenWidthDp < 600 → [DeviceType.PHONE]
     *
     * @param context Application or Activity context
     * @return The detected [DeviceType]
     */
    fun detect(context: Context): DeviceType {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // If the service is missing or not a UiModeManager, NORMAL is assumed and screen width
        // alone decides.
        val uiModeType = uiModeManager?.currentModeType ?: Configuration.UI_MODE_TYPE_NORMAL
        val configuration = context.resources.configuration

        // Delegates to the pure overload so the rules can be tested without a Context.
        return detect(uiModeType, configuration.smallestScreenWidthDp)
    }

    /**
     * Detects the device type from raw parameters.
     *
     * @param uiModeType The value from UiModeManager.getCurrentModeType()
     * @param smallestScreenWidthDp The value from Configuration.smallestScreenWidthDp
     * @return The detected [DeviceType]
     */
    fun detect(uiModeType: Int, smallestScreenWidthDp: Int): DeviceType {
        // Mode type is checked before width, so a TV or car unit with a wide screen never maps to
        // TABLET.
        return when (uiModeType) {
            Configuration.UI_MODE_TYPE_TELEVISION -> DeviceType.TV
            Configuration.UI_MODE_TYPE_CAR -> DeviceType.HEAD_UNIT
            else -> {
                // Every other mode type, such as desk or watch, lands here. Examples: 599dp gives
                // PHONE, 600dp gives TABLET.
                if (smallestScreenWidthDp >= 600) {
                    DeviceType.TABLET
                } else {
                    DeviceType.PHONE
                }
            }
        }
    }

    /**
     * Checks whether the device should be treated as a landscape-preferred device.
     *
     * @param deviceType The detected device type
     * @return true for TV and Head Unit (always landscape)
     */
    fun isLandscapeDevice(deviceType: DeviceType): Boolean {
        return deviceType == DeviceType.HEAD_UNIT || deviceType == DeviceType.TV
    }

    /**
     * Checks whether the device supports rotation (landscape/portrait).
     * Only tablets rotate; phones, Head Units, and TVs stay in a fixed orientation.
     *
     * @param deviceType The detected device type
     * @return true for tablets which can rotate
     */
    fun supportsRotation(deviceType: DeviceType): Boolean {
        return deviceType == DeviceType.TABLET
    }

    /**
     * Checks whether the device has touch capability.
     *
     * @param context Application or Activity context
     * @return true if touchscreen is available
     */
    fun hasTouchscreen(context: Context): Boolean {
        // Any exception from the query yields true, the same result as a device reporting a
        // touchscreen.
        return try {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        } catch (e: Exception) {
            // Default to true
            true
        }
    }

    /**
     * Checks whether the device primarily uses D-pad navigation.
     * True for Android TV.
     *
     * @param deviceType The detected device type
     * @return true for TV where D-pad is the main navigation method
     */
    fun hasDpad(deviceType: DeviceType): Boolean {
        return deviceType == DeviceType.TV
    }
}

enum class DeviceType {
    PHONE,
    TABLET,
    TV,
    HEAD_UNIT
}
