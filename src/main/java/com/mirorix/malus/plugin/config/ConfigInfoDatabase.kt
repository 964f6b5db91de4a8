package com.mirorix.malus.plugin.config

import androidx.room.Room
import androidx.room.RoomDatabase
import app.Core

/**
 * The games, their selected route and mode, and the apps that may be proxied; built as
 * "config_info.db" by Room from [ConfigInfoDatabase_Impl].
 */
abstract class ConfigInfoDatabase : RoomDatabase() {

    abstract fun gameExtraDao(): Config.GameExtraDao

    abstract fun gameInfoDao(): GameInfo.GameInfoDao

    abstract fun supportAppDao(): SupportApp.SupportAppDao

    val supportApps: List<SupportApp> get() = supportAppDao().getAllSupportApps()

    /** Stores the apps, replacing those of the same id. */
    fun saveSupportApps(supportApps: List<SupportApp>) {
        supportAppDao().insertAll(supportApps)
    }

    companion object {
        val instance: ConfigInfoDatabase by lazy {
            Room.databaseBuilder(Core.app, ConfigInfoDatabase::class.java, "config_info.db")
                .allowMainThreadQueries()
                .build()
        }

        @JvmName("requireInstance")
        fun getInstance(): ConfigInfoDatabase = instance
    }
}
