/*
 * Retrofit definition of the backend endpoints. All are suspend functions that return the
 * ApiResponse envelope, with paths relative to the base URL. Calls tied to an account rely on
 * AuthInterceptor to add the bearer token.
 */
package com.talrario.android.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Backend API under https://service.example/api/v1/ (base URL from NetworkModule).
 * Every answer is an [ApiResponse]: a refusal comes as success=false with an error text.
 */
interface TalrarioApi {

    @GET("plans")
    suspend fun getPlans(): ApiResponse<PlansData>

    @GET("servers")
    suspend fun getServers(): ApiResponse<ServersData>

    @POST("devices/register")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): ApiResponse<Unit>

    /**
     * Both values go as query parameters. The answer's status tells whether this device is still
     * active.
     */
    @GET("devices/check")
    suspend fun checkDevice(
        @Query("activationCode") activationCode: String,
        @Query("deviceId") deviceId: String
    ): ApiResponse<DeviceStatusData>

    @POST("traffic/report")
    suspend fun reportTraffic(@Body request: TrafficReportRequest): ApiResponse<Unit>

    /**
     * The server compares currentVersion and says whether a newer build exists.
     */
    @GET("app/android/update")
    suspend fun checkAndroidUpdate(@Query("currentVersion") currentVersion: String): ApiResponse<UpdateInfo>

    /** Activates a licence key; the licence is bound to the signed-in account. */
    @POST("license/activate")
    suspend fun activateLicense(@Body request: ActivateLicenseRequest): ApiResponse<LicenseData>

    /** The licence of the account whose JWT AuthInterceptor sends; data is null when it has none. */
    @GET("license/me")
    suspend fun getLicense(): ApiResponse<LicenseData>

    /**
     * TokenRefresher sends the stored refresh token here and saves the pair that comes back.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): ApiResponse<TokenData>
}
