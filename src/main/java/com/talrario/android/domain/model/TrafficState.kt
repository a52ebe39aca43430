/*
 * Value object that derives the limit check and display strings from today's byte count and the
 * plan limit.
 */
package com.talrario.android.domain.model

import java.util.Locale

/**
 * Today's traffic against the plan's daily limit. Paid plans have limitBytes = Long.MAX_VALUE.
 */
data class TrafficState(
    val usedBytes: Long,
    val limitBytes: Long,
    val isPremium: Boolean
) {
    /**
     * Premium users never count as over the limit, whatever the numbers.
     */
    val isLimitExceeded: Boolean get() = !isPremium && usedBytes >= limitBytes

    /**
     * Clamped at zero once usage passes the limit.
     */
    val trafficLeftBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0)

    val usedFormatted: String get() = formatBytes(usedBytes)

    /**
     * Long.MAX_VALUE marks an unlimited plan and is shown as the infinity sign.
     */
    val limitFormatted: String get() = if (limitBytes == Long.MAX_VALUE) "∞" else formatBytes(limitBytes)

    companion object {
        // Uses binary units with one decimal in US locale. Example: 1536 gives "1.5 KB", and 1023
        // gives "1023 B".
        fun formatBytes(bytes: Long): String = when {
            bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
            bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
            bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
