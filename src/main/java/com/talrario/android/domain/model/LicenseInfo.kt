/*
 * Holds one licence as the app uses it, with expiry checks computed against the device clock on
 * each read.
 */
package com.talrario.android.domain.model

/**
 * Domain model for license information.
 */
data class LicenseInfo(
    val activationCode: String,
    val planName: String,
    val planType: PlanType,
    val expiresAt: Long,        // Unix timestamp milliseconds
    val deviceLimit: Int,
    val activeDevices: Int,
    val cachedAt: Long = System.currentTimeMillis()
) {
    val isExpired: Boolean get() = System.currentTimeMillis() > expiresAt
    /**
     * Integer division truncates toward zero, so 36 hours left gives 1, and 12 hours past expiry
     * gives 0 rather than -1.
     */
    val daysUntilExpiry: Long
        get() = (expiresAt - System.currentTimeMillis()) / (1000L * 60 * 60 * 24)
    val isPremium: Boolean get() = planType != PlanType.FREE
}
