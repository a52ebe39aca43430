/*
 * Sends the user to the system screen for sharing the connection, falling back to the wireless
 * settings when that screen is missing.
 */
package com.talrario.android.ui.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens the system's tethering/hotspot settings, or the wireless settings where there is none. */
fun openSystemHotspotSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from any Context, not only from an activity.
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        context.startActivity(Intent("android.settings.TETHER_SETTINGS").addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        // The fallback call is not wrapped in a try, so if it is missing as well, the exception
        // reaches the caller.
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(flags))
    }
}
