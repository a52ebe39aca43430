package com.talrario.android.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One day's traffic totals (date yyyy-MM-dd, one row per date). synced is set once the totals
 * have been reported to the backend.
 */
@Entity(tableName = "traffic_log", indices = [Index(value = ["date"], unique = true)])
data class TrafficLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val bytesDownloaded: Long,
    val bytesUploaded: Long,
    val protocol: String,
    val synced: Boolean = false
)
