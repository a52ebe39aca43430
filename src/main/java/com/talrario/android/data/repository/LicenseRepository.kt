package com.talrario.android.data.repository

import com.talrario.android.data.api.ActivateLicenseRequest
import com.talrario.android.data.api.LicenseData
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.PlanType
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Licence state: the server is the truth (activation by key, or the signed-in account's licence
 * by JWT), and the last licence it confirmed is kept in the Room cache for offline use.
 */
@Singleton
class LicenseRepository @Inject constructor(
    private val api: TalrarioApi,
    private val dao: LicenseCacheDao
) {
    suspend fun getCachedLicense(): LicenseInfo? = dao.get()?.toDomain()

    /**
     * Activates [code] at the licence server. Only a confirmed licence is cached; a refusal or a
     * network error is a failure and leaves the cache as it was.
     */
    suspend fun activateLicense(code: String): Result<LicenseInfo> = try {
        val response = api.activateLicense(ActivateLicenseRequest(code))
        val data = response.data
        if (response.success && data != null) {
            val info = data.toDomain()
            dao.save(info.toEntity())
            Result.success(info)
        } else {
            Result.failure(Exception(response.error ?: "Activation failed"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The signed-in account's licence (null when the account has none). A refusal or a network
     * error is a failure, so callers fall back to the cache.
     */
    suspend fun getLicenseByJwt(): Result<LicenseInfo?> = try {
        val response = api.getLicense()
        if (response.success) {
            val info = response.data?.toDomain()
            info?.let { dao.save(it.toEntity()) }
            Result.success(info)
        } else {
            Result.failure(Exception(response.error ?: "License request failed"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun clearCache() = dao.clear()
}

/**
 * Converts API DTO to domain model.
 */
internal fun LicenseData.toDomain() = LicenseInfo(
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
internal fun LicenseCacheEntity.toDomain() = LicenseInfo(
    activationCode = activationCode,
    planName = planName,
    planType = runCatching { PlanType.valueOf(planType) }.getOrDefault(PlanType.FREE),
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
    cachedAt = cachedAt
)
