package app.core

import app.config.TunnelConfigManager

object CoreAssets {
    /**
     * Waits for the GeoIP copy that [TunnelConfigManager] starts and makes the log directory the core
     * writes to.
     */
    suspend fun prepare() {
        TunnelConfigManager.instance.geoIpCopy.join()
        FileManager.logDir().mkdirs()
    }
}
