package com.mirorix.malus.core.database

import androidx.room.Room
import androidx.room.RoomDatabase
import app.Core
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class PublicDatabase : RoomDatabase() {

    abstract fun preferenceDao(): PreferenceValue.PreferenceDao

    private object PublicDatabaseFactory : () -> PublicDatabase {
        override fun invoke(): PublicDatabase {
            // The database is stored as "config.db" under the application context from Core.app.
            val builder = Room.databaseBuilder(
                Core.app,
                PublicDatabase::class.java,
                "config.db")

            builder.allowMainThreadQueries()
            builder.enableMultiInstanceInvalidation()
            builder.fallbackToDestructiveMigration()

            // each query runs in its own coroutine on the global scope
            builder.setQueryExecutor { runnable ->
                GlobalScope.launch {
                    runnable.run()
                }
            }
            return builder.build()
        }
    }

    companion object {
        /**
         * The database is built once, on first access to dao, and Kotlin's default lazy
         * synchronizes that first build across threads.
         */
        private val lazyInstance = lazy(PublicDatabaseFactory);

        private val instance: PublicDatabase
            get() = lazyInstance.value

        /**
         * Each access goes through the single lazy instance.
         */
        val dao: PreferenceValue.PreferenceDao get() = instance.preferenceDao()
    }
}
