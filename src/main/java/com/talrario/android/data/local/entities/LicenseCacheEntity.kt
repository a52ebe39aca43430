package com.talrario.android.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last licence the server confirmed. The table holds a single row (id 0); planType is a
 * PlanType name.
 */
@Entity(tableName = "license_cache")
data class LicenseCacheEntity(
    val activationCode: String,
    val planName: String,
    val planType: String,
    val expiresAt: Long,
    val deviceLimit: Int,
    val activeDevices: Int,
    val cachedAt: Long = System.currentTimeMillis(),
    @PrimaryKey val id: Int = 0
)
