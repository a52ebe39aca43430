/*
 * Registers this device with the server under an activation code, then polls the device's status
 * in the background and asks the VPN service to disconnect when the server reports it disabled.
 * Registration and every status check send the same device id, which is created on first use and
 * kept in private shared preferences. Polling runs on an IO scope; startPolling replaces any
 * earlier loop and stopPolling cancels it. Registration reports failure through Result rather than
 * throwing.
 */
package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.os.Build
import com.talrario.android.BuildConfig
import com.talrario.android.data.api.DeviceRegisterRequest
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class DeviceSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: TalrarioApi
) {
    companion object {
        private const val PREFS = "device_prefs"
        private const val KEY_DEVICE_ID = "device_id"
        const val DEVICE_TYPE = "android"
        /**
         * The delay starts after each check finishes, so the real period is the check's duration
         * plus 30 seconds.
         */
        const val POLL_INTERVAL_MS = 30_000L
    }

    private var pollJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Регистрирует устройство на сервере. */
    suspend fun registerDevice(activationCode: String): Result<Unit> {
        val deviceId = getOrCreateDeviceId()
        val request = DeviceRegisterRequest(
            activationCode,
            deviceId,
            Build.MODEL,
            DEVICE_TYPE,
            Build.VERSION.RELEASE,
            BuildConfig.VERSION_NAME
        )
        // Network and parsing exceptions become Result.failure, as does a response with success
        // false; a null error text gives the message "Registration failed".
        return try {
            val response = api.registerDevice(request)
            if (response.success) Result.success(Unit)
            else Result.failure(Exception(response.error ?: "Registration failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Запускает polling статуса устройства каждые 30 сек. */
    fun startPolling(activationCode: String) {
        // Cancelling the earlier job first keeps repeated calls from leaving two loops checking in
        // parallel.
        pollJob?.cancel()
        pollJob = scope.launch {
            // Cancellation also interrupts the delay, so the loop ends within one check rather
            // than one full interval.
            while (isActive) {
                checkDeviceStatus(activationCode)
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Останавливает polling. */
    fun stopPolling() {
        pollJob?.cancel()
    }

    private suspend fun checkDeviceStatus(activationCode: String) {
        try {
            val deviceId = getOrCreateDeviceId()
            val response = api.checkDevice(activationCode, deviceId)
            if (response.success) {
                val status = response.data?.status
                // Only the exact string "disabled" acts; null data or any other status leaves the
                // connection untouched, and the intent is sent again on every poll while the
                // status stays disabled.
                if (status == "disabled") {
                    // Устройство отключено — рвём VPN-соединение
                    val disconnectIntent = Intent(context, VpnForegroundService::class.java).apply {
                        action = VpnForegroundService.ACTION_DISCONNECT
                    }
                    context.startService(disconnectIntent)
                }
            }
        } catch (_: Exception) {
            // Ошибки тихо игнорируем, попробуем при следующем poll
        }
    }

    private fun getOrCreateDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing id is replaced by a new random UUID and saved asynchronously with apply; the
        // new value is returned at once, so this call uses it even before the write finishes.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            id
        }
    }
}
