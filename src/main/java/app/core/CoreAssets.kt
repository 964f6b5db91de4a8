package app.core

import app.config.ConfigManager2

object CoreAssets {
    /**
     * Waits for the GeoIP copy that [ConfigManager2] starts and makes the log directory the core
     * writes to.
     */
    suspend fun prepare() {
        ConfigManager2.instance.geoIpCopy.join()
        FileManager.logDir().mkdirs()
    }
}
