/*
 * Room database holding the daily traffic log and the single cached licence row, with one DAO per
 * table.
 */
package com.talrario.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.dao.TrafficLogDao
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.local.entities.TrafficLogEntity

/**
 * Version 1 with no schema export. Changing an entity needs a version bump and a migration, or
 * Room will not open the existing file.
 */
@Database(
    entities = [TrafficLogEntity::class, LicenseCacheEntity::class],
    version = 1,
    exportSchema = false
)
abstract class TalrarioDatabase : RoomDatabase() {
    abstract fun trafficLogDao(): TrafficLogDao
    abstract fun licenseCacheDao(): LicenseCacheDao
}
