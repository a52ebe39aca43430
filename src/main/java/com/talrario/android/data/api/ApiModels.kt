/*
 * Request and response bodies of the backend API. Every answer is wrapped in ApiResponse, and its
 * data field holds one of the payload types below.
 */
package com.talrario.android.data.api

/**
 * Envelope of every backend answer. data is a val so callers can smart-cast it after a null check.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)

/**
 * Payload of GET plans.
 */
data class PlansData(val plans: List<PlanDto>)

/** trafficLimitGb is null for unlimited plans. */
data class PlanDto(
    val id: String,
    val name: String,
    val price: Int,
    val durationDays: Int,
    val maxDevices: Int,
    val trafficLimitGb: Int?,
    val features: List<String>
)

/**
 * Payload of GET servers. Only country and city come back; there is no host and there are no
 * credentials.
 */
data class ServersData(val servers: List<ServerEntryDto>)

/** country is the English country name, e.g. "Germany". */
data class ServerEntryDto(
    val country: String,
    val city: String
)

/**
 * Body of POST devices/register. Every field is a required non-null string.
 */
data class DeviceRegisterRequest(
    val activationCode: String,
    val deviceId: String,
    val deviceModel: String,
    val deviceType: String,
    val osVersion: String,
    val appVersion: String
)

/** status is "active" or "disabled". */
data class DeviceStatusData(val status: String?)

/** date is yyyy-MM-dd; protocol is a VpnProtocol name. */
data class TrafficReportRequest(
    val deviceId: String,
    val date: String,
    val bytesDownloaded: Long,
    val bytesUploaded: Long,
    val protocol: String
)

/** sha256 is the lower-case hex digest of the APK at downloadUrl, when the server gives one. */
data class UpdateInfo(
    val updateAvailable: Boolean,
    val downloadUrl: String,
    val version: String,
    val versionCode: Int,
    val changelog: String?,
    val sha256: String?
)

/**
 * Body of POST license/activate.
 */
data class ActivateLicenseRequest(val activationCode: String)

/** planType is the server's plan string (see LicenseRepository's mapper); expiresAt in ms. */
data class LicenseData(
    val activationCode: String,
    val planName: String,
    val planType: String,
    val expiresAt: Long,
    val deviceLimit: Int,
    val activeDevices: Int
)

/**
 * Body of POST auth/refresh. TokenRefresher fills it with the stored refresh token.
 */
data class RefreshTokenRequest(val refreshToken: String)

/** expiresIn in seconds. */
data class TokenData(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long
)
