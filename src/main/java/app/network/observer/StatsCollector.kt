package app.network.observer

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.system.Os
import android.system.OsConstants
import app.Core
import app.core.CoreStats
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import logging.Logger

/**
 * Listens on the stat socket [file]; the core connects to it and writes one [CoreStats] JSON object
 * a line, and each is handed to the added [StatsListener]s.
 */
class StatsCollector(file: File) {
    interface StatsListener {
        fun onStats(stats: CoreStats)
    }

    private val listeners = CopyOnWriteArrayList<StatsListener>()
    val listener = SocketListener(file)

    fun addListener(listener: StatsListener) {
        listeners.add(listener)
    }

    inner class SocketListener(private val file: File) {
        private val socket = LocalSocket()
        @Volatile
        private var running = true

        init {
            thread(name = "StatsCollector") { listen() }
        }

        private fun listen() {
            val serverSocket = try {
                // A socket file left by an earlier run would make the bind fail.
                file.delete()
                socket.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                LocalServerSocket(socket.fileDescriptor)
            } catch (e: IOException) {
                Logger.warn("StatsCollector: cannot listen on $file: ${e.message}")
                return
            }
            while (running) {
                try {
                    serverSocket.accept().use { client ->
                        client.inputStream.bufferedReader().forEachLine { line ->
                            val stats = Core.json.decodeFromString(CoreStats.serializer(), line)
                            listeners.forEach { it.onStats(stats) }
                        }
                    }
                } catch (e: Exception) {
                    if (running) Logger.warn("StatsCollector: ${e.message}")
                }
            }
        }

        /** Stops listening; the shutdown wakes the blocked accept, which closing alone does not. */
        fun releaseScope(scope: CoroutineScope) {
            running = false
            socket.fileDescriptor?.let { Os.shutdown(it, OsConstants.SHUT_RDWR) }
            socket.close()
        }
    }
}
