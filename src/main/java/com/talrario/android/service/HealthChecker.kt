package com.talrario.android.service

/**
 * HealthChecker counts consecutive failed connectivity probes:
 * - After [threshold] consecutive failures, signals a full reconnect
 * - Resets failure counter on success
 */
class HealthChecker(
    val threshold: Int = 5
) {
    @Volatile
    private var consecutiveFailures = 0

    data class Result(
        val shouldReconnect: Boolean,
        val consecutiveFailures: Int
    )

    fun recordProbeResult(success: Boolean): Result {
        if (success) {
            consecutiveFailures = 0
            return Result(shouldReconnect = false, consecutiveFailures = 0)
        } else {
            // The count keeps rising past the threshold. With threshold 5, the fifth failure and
            // every later one report shouldReconnect until a success or reset.
            consecutiveFailures++
            return Result(
                shouldReconnect = consecutiveFailures >= threshold,
                consecutiveFailures = consecutiveFailures
            )
        }
    }

    fun reset() {
        consecutiveFailures = 0
    }
}
