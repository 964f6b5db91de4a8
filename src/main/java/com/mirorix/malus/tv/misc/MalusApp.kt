package com.mirorix.malus.tv.misc

import android.app.Application
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.main.MainActivity
import app.Core
import app.network.ApiClient
import app.network.observer.TunnelProcess
import timber.log.Timber

class MalusApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first in onCreate, so Core is set up before any later step or component reads
        // Core.app.
        Core.init(this, MainActivity::class)
        Timber.plant(Timber.DebugTree())

        val activeNotice = getString(R.string.malus_service_actived)
        TunnelProcess.setActiveNotice(activeNotice, R.drawable.ic_service_active)

        // The whole host list from R.array.api_hosts is passed to ApiClient.
        val apiHosts = resources.getStringArray(R.array.api_hosts)
        ApiClient.configure("official", "Malus", apiHosts)
    }
}
