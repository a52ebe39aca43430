/*
 * Tests TrafficMonitor over the graph's traffic log DAO and API. recordUsage adds bytes to today's
 * row and returns whether the plan's limit is reached. configure sets the plan and the device id.
 * syncToServer sends the unsynced days and marks them synced only when the backend answers.
 */
package com.talrario.android.service

import com.talrario.android.data.Graph
import com.talrario.android.data.local.entities.TrafficLogEntity
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TrafficMonitorTest {
    private val graph = Graph()
    private val dao = graph.db.trafficLogDao()
    private val monitor = TrafficMonitor(dao, graph.api)
    private val mb = 1024L * 1024

    @Test
    fun usageAccumulatesPerDayAndTheFreeLimitIsEnforced() = runBlocking {
        dao.upsert(TrafficLogEntity(date = "2000-01-01", bytesDownloaded = 5, bytesUploaded = 5, protocol = "TROJAN"))
        // 60 MB in the day does not yet reach the free limit.
        assertFalse(monitor.recordUsage(60 * mb, 0, VpnProtocol.VLESS_REALITY))
        // 30 MB down plus 10 MB up takes today to 100 MB, which the test expects to reach the free
        // limit; the 2000-01-01 row does not count.
        assertTrue(monitor.recordUsage(30 * mb, 10 * mb, VpnProtocol.HYSTERIA2))
        assertEquals(100 * mb, monitor.trafficState.value.usedBytes)

        monitor.resetDailyCounter()
        // The reset clears only the in-memory total; loadTodayUsage restores the 100 MB from the
        // DAO, and the old day's row is gone.
        assertEquals(0L, monitor.trafficState.value.usedBytes)
        monitor.loadTodayUsage()
        assertEquals(100 * mb, monitor.trafficState.value.usedBytes)
        assertNull(dao.getByDate("2000-01-01"))

        monitor.configure(PlanType.BASIC, "device-1")
        // On BASIC, 101 MB in the day no longer reaches the limit.
        assertFalse(monitor.recordUsage(mb, 0, VpnProtocol.HYSTERIA2))
        // All of today's usage shares one unsynced row.
        assertEquals(1, dao.getUnsynced().size)
    }

    @Test
    fun syncReportsUnsyncedDaysAndMarksThemSynced() = runBlocking {
        monitor.configure(PlanType.FREE, "device-1")
        monitor.recordUsage(3000, 1000, VpnProtocol.TROJAN)
        // No backend is running, so the row stays unsynced.
        monitor.syncToServer()
        assertEquals(1, dao.getUnsynced().size)

        BackendStandIn.start().use { standIn ->
            monitor.syncToServer()
            assertEquals(0, dao.getUnsynced().size)
            val report = standIn.trafficReports.single()
            assertEquals("device-1", report["deviceId"].asString)
            assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), report["date"].asString)
            assertEquals(3000L, report["bytesDownloaded"].asLong)
            assertEquals("TROJAN", report["protocol"].asString)
        }
    }
}
