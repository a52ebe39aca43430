package com.talrario.android.data.repository

import com.talrario.android.data.api.LicenseData
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.PlanType

/**
 * Converts API DTO to domain model.
 */
private fun LicenseData.toDomain() = LicenseInfo(
    activationCode = activationCode,
    planName = planName,
    planType = when (planType.lowercase()) {
        "free"         -> PlanType.FREE
        "lifetime"     -> PlanType.FREE       // lifetime treated as FREE
        "professional" -> PlanType.PROFESSIONAL
        "monthly"      -> PlanType.BASIC
        "yearly"       -> PlanType.PROFESSIONAL
        "business"     -> PlanType.BUSINESS
        "corporate"    -> PlanType.CORPORATE
        "basic"        -> PlanType.BASIC
        "standard"     -> PlanType.STANDARD
        "optimal"      -> PlanType.OPTIMAL
        "pro"          -> PlanType.PROFESSIONAL
        else           -> runCatching { PlanType.valueOf(planType.uppercase()) }.getOrDefault(PlanType.FREE)
    },
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices
)

/**
 * The plan is stored by enum name so the cache reader's valueOf can read it back exactly.
 */
internal fun LicenseInfo.toEntity() = LicenseCacheEntity(
    activationCode = activationCode,
    planName = planName,
    planType = planType.name,
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices
)

/**
 * An unknown stored plan name falls back to FREE instead of throwing. cachedAt comes from the row,
 * so the original cache time is kept.
 */
private fun LicenseCacheEntity.toDomain() = LicenseInfo(
    activationCode = activationCode,
    planName = planName,
    planType = runCatching { PlanType.valueOf(planType) }.getOrDefault(PlanType.FREE),
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
    cachedAt = cachedAt
)
