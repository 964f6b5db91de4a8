package app.core

import app.Core
import java.io.File
import settings.Settings

/**
 * Where the app and the native core keep their files: configs, the GeoIP database, the core's
 * sockets and logs.
 */
object FileManager {
    private fun configDir(): File = File(Core.app.filesDir, "configs").apply { mkdirs() }

    fun configFile(name: String): File = File(configDir(), name)

    fun listFiles(): Array<File>? = configDir().listFiles()

    fun geoIpFile(): File = File(Core.app.filesDir, "Country-CN.mmdb")

    fun guardSockFile(): File = File(Core.app.noBackupFilesDir, "guard.sock")

    fun rpcSockFile(): File = File(Core.app.noBackupFilesDir, "rpc.sock")

    fun statSockFile(): File = File(Core.app.noBackupFilesDir, "stat.sock")

    fun logDir(): File = File(Core.app.filesDir, "logs")

    /** The core's own log; it lies in [logDir], so feedback uploads it with the others. */
    fun logFile(): File = fileFor(Settings.logFileName())

    fun fileFor(name: String): File = File(logDir(), name)

    fun zipFile(): File = File(Core.app.cacheDir, "feedback.zip")
}
