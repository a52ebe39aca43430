/*
 * Drives HealthChecker with a threshold of 3. The third consecutive failed probe, and every one
 * after it, asks for a reconnect. One success sets the count back to zero, so the next failure
 * starts counting again from one.
 */
package com.talrario.android.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthCheckerTest {
    @Test
    fun reconnectsFromTheThresholdOnAndSuccessResets() {
        val checker = HealthChecker(threshold = 3)
        assertFalse(checker.recordProbeResult(false).shouldReconnect)
        assertFalse(checker.recordProbeResult(false).shouldReconnect)
        assertTrue(checker.recordProbeResult(false).shouldReconnect)
        assertTrue(checker.recordProbeResult(false).shouldReconnect)
        assertEquals(0, checker.recordProbeResult(true).consecutiveFailures)
        assertFalse(checker.recordProbeResult(false).shouldReconnect)
    }
}
