/*
 * Room access to the one-row licence cache: read it, replace it and wipe it.
 */
package com.talrario.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talrario.android.data.local.entities.LicenseCacheEntity

@Dao
interface LicenseCacheDao {
    /**
     * Null when nothing has been cached yet.
     */
    @Query("SELECT * FROM license_cache LIMIT 1")
    suspend fun get(): LicenseCacheEntity?

    /** Replaces the single cached row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: LicenseCacheEntity)

    @Query("DELETE FROM license_cache")
    suspend fun clear()
}
