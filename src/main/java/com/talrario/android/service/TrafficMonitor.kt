/*
 * Keeps one running total of VPN traffic per calendar day in a local log and publishes the current
 * usage and plan limit through trafficState. It also uploads daily totals that have not yet been
 * reported to the backend. configure sets the plan and device id. recordUsage later reads the plan
 * to pick the limit, and syncToServer reads the device id for each report, so configure should run
 * before either. recordUsage adds new byte counts to today's row and marks it unsynced, so the
 * next syncToServer sends the updated total again. loadTodayUsage fills in the stored total after
 * startup and prunes rows older than a week.
 */
package com.talrario.android.service

import android.content.Context
import com.talrario.android.BuildConfig
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.TrafficReportRequest
import com.talrario.android.data.local.dao.TrafficLogDao
import com.talrario.android.data.local.entities.TrafficLogEntity
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class TrafficMonitor
    @Inject
    constructor(
        private val dao: TrafficLogDao,
        private val api: TalrarioApi,
    ) {
        companion object {
            /**
             * Produces zero-padded year-month-day strings in the device's default time zone, which
             * serve as the one-row-per-day key.
             */
            private val DATE_FMT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            val FREE_LIMIT_BYTES: Long = if (BuildConfig.IS_IRAN_BUILD) 250L * 1024 * 1024 else 100L * 1024 * 1024 // 250MB Iran, 100MB global

            /**
             * Only FREE gets a finite cap; every other plan gets Long.MAX_VALUE, which in practice
             * can never be reached.
             */
            fun limitForPlan(planType: PlanType): Long =
                when (planType) {
                    PlanType.FREE -> FREE_LIMIT_BYTES
                    else -> Long.MAX_VALUE
                }
        }

        // Starts as a free plan with nothing used until configure or loadTodayUsage replaces these
        // values.
        private val _trafficState = MutableStateFlow(TrafficState(usedBytes = 0L, limitBytes = FREE_LIMIT_BYTES, isPremium = false))
        val trafficState: StateFlow<TrafficState> = _trafficState.asStateFlow()

        private var currentPlan: PlanType = PlanType.FREE
        private var deviceId: String = ""

        fun configure(
            planType: PlanType,
            deviceId: String,
        ) {
            currentPlan = planType
            this.deviceId = deviceId
            // Only the limit and premium flag change here; usedBytes keeps whatever was last
            // loaded or recorded.
            _trafficState.value =
                _trafficState.value.copy(
                    limitBytes = limitForPlan(planType),
                    isPremium = planType != PlanType.FREE,
                )
        }

        /**
         * Record traffic usage for today.
         * Returns true if user has exceeded their daily limit.
         */
        suspend fun recordUsage(
            downloadBytes: Long,
            uploadBytes: Long,
            protocol: VpnProtocol,
        ): Boolean {
            val today = DATE_FMT.format(Date())
            val existing = dao.getByDate(today)

            // Reusing the existing row's id makes upsert replace today's row instead of adding a
            // second one. For example, a stored 10 MB down and 2 MB up plus a call with 5 MB and 1
            // MB stores 15 MB and 3 MB, for 18 MB in total. The protocol field ends up holding
            // only the latest value.
            val entry =
                TrafficLogEntity(
                    id = existing?.id ?: 0,
                    date = today,
                    bytesDownloaded = (existing?.bytesDownloaded ?: 0) + downloadBytes,
                    bytesUploaded = (existing?.bytesUploaded ?: 0) + uploadBytes,
                    protocol = protocol.name,
                    synced = false,
                )
            dao.upsert(entry)

            val totalUsed = entry.bytesDownloaded + entry.bytesUploaded
            val limit = limitForPlan(currentPlan)
            // Builds a fresh state from the stored total, so a previous resetDailyCounter is
            // undone on the next call for the same date.
            _trafficState.value =
                TrafficState(
                    usedBytes = totalUsed,
                    limitBytes = limit,
                    isPremium = currentPlan != PlanType.FREE,
                )

            return _trafficState.value.isLimitExceeded
        }

        suspend fun loadTodayUsage() {
            val today = DATE_FMT.format(Date())
            val existing = dao.getByDate(today)
            // A day with no row yet counts as zero used.
            val totalUsed = existing?.let { it.bytesDownloaded + it.bytesUploaded } ?: 0L
            _trafficState.value =
                _trafficState.value.copy(
                    usedBytes = totalUsed,
                )

            // Clean up old data (keep last 7 days)
            val cal = Calendar.getInstance()
            // Uses the date seven days back as the cutoff string passed to the DAO.
            cal.add(Calendar.DAY_OF_YEAR, -7)
            dao.deleteOlderThan(DATE_FMT.format(cal.time))
        }

        /**
         * Sync unsynced traffic logs to backend.
         */
        suspend fun syncToServer() {
            val unsynced = dao.getUnsynced()
            // Sends each row as its own request, so one failure does not stop the rest. A row
            // stays unsynced, and is sent again on a later call, unless the response reports
            // success.
            for (log in unsynced) {
                try {
                    val response =
                        api.reportTraffic(
                            TrafficReportRequest(
                                deviceId = deviceId,
                                date = log.date,
                                bytesDownloaded = log.bytesDownloaded,
                                bytesUploaded = log.bytesUploaded,
                                protocol = log.protocol,
                            ),
                        )
                    if (response.success) {
                        dao.markSynced(log.id)
                    }
                } catch (e: Exception) {
                    // Will retry next sync cycle
                }
            }
        }

        // Clears only the in-memory value; the day's row in the log is left as it is.
        fun resetDailyCounter() {
            _trafficState.value =
                _trafficState.value.copy(
                    usedBytes = 0,
                )
        }

        // Deletes both baseline keys for this process's uid from the "app_settings" preferences;
        // apply writes the change in the background.
        fun clearTrafficBaseline(context: Context) {
            val myUid = android.os.Process.myUid()
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .remove("traffic_baseline_rx_$myUid")
                .remove("traffic_baseline_tx_$myUid")
                .apply()
        }
    }
