/*
 * Hilt module that builds the Room database once per app and provides its DAOs.
 */
package com.talrario.android.di

import android.content.Context
import androidx.room.Room
import com.talrario.android.data.local.TalrarioDatabase
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.dao.TrafficLogDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Singleton, so every DAO comes from one database instance backed by the file talrario.db. No
     * migrations are registered.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): TalrarioDatabase =
        Room.databaseBuilder(context, TalrarioDatabase::class.java, "talrario.db").build()

    /**
     * Unscoped, but always taken from the singleton database.
     */
    @Provides
    fun provideTrafficLogDao(db: TalrarioDatabase): TrafficLogDao = db.trafficLogDao()

    @Provides
    fun provideLicenseCacheDao(db: TalrarioDatabase): LicenseCacheDao = db.licenseCacheDao()
}
