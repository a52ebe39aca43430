/*
 * Room queries over the per-day traffic table. They add to a day's totals, prune old days and list
 * rows not yet reported.
 */
package com.talrario.android.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.talrario.android.data.local.entities.TrafficLogEntity

@Dao
interface TrafficLogDao {
    /**
     * Returns at most one row, since date is unique.
     */
    @Query("SELECT * FROM traffic_log WHERE date = :date LIMIT 1")
    suspend fun getByDate(date: String): TrafficLogEntity?

    @Upsert
    suspend fun upsert(entity: TrafficLogEntity)

    /** Dates are yyyy-MM-dd, so text order is date order. */
    @Query("DELETE FROM traffic_log WHERE date < :date")
    suspend fun deleteOlderThan(date: String)

    /**
     * Oldest day first.
     */
    @Query("SELECT * FROM traffic_log WHERE synced = 0 ORDER BY date")
    suspend fun getUnsynced(): List<TrafficLogEntity>

    /**
     * Marks one row, chosen by id, as reported.
     */
    @Query("UPDATE traffic_log SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)
}
