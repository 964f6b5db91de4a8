package com.mirorix.malus.tv.proxymode.applist

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import settings.Settings

/**
 * The installed apps among the supported ones, and which of them go through the proxy (the stored
 * package names, one a line).
 */
class AppInfoModel(application: Application) : AndroidViewModel(application) {
    private val apps = MutableLiveData<List<AppInfo>>()
    private var loading = false

    /** Loads the apps on the first call; the list is emitted once it is ready. */
    fun apps(): LiveData<List<AppInfo>> {
        if (!loading) {
            loading = true
            viewModelScope.launch {
                apps.value = withContext(Dispatchers.IO) { loadInstalledSupportApps() }
            }
        }
        return apps
    }

    private fun loadInstalledSupportApps(): List<AppInfo> {
        val packageManager = getApplication<Application>().packageManager
        return ConfigInfoDatabase.getInstance().supportApps.mapNotNull { supportApp ->
            try {
                val info = packageManager.getApplicationInfo(supportApp.packageName, 0)
                AppInfo(
                    supportApp.packageName,
                    packageManager.getApplicationLabel(info),
                    packageManager.getApplicationIcon(info)
                )
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }.distinctBy { it.packageName }
    }

    private fun proxiedNames(): List<String> = Settings.supportAppNames().lines().filter { it.isNotEmpty() }

    fun isProxied(appInfo: AppInfo): Boolean = appInfo.packageName in proxiedNames()

    fun toggleProxied(appInfo: AppInfo) {
        val names = proxiedNames()
        val updated = if (appInfo.packageName in names) {
            names - appInfo.packageName
        } else {
            names + appInfo.packageName
        }
        Settings.setSupportAppNames(updated.joinToString("\n"))
    }
}
