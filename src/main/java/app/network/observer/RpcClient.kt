package app.network.observer

import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.Core
import com.mirorix.malus.core.net.RpcCommand
import com.mirorix.malus.core.net.RpcException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import logging.Logger

object RpcClient {
    /**
     * Sends a command via the RPC socket from the provided instance.
     *
     * This is so fire-and-forget that it doesn't even care about timeouts
     * or connection verification in the first place.
     *
     * Retries with exponential back-off and logs an [RpcException]
     * when every attempt fails.
     */
    suspend fun sendCommand(file: File, command: RpcCommand) {
        val bytes = Core.json.encodeToString(RpcCommand.serializer(), command).toByteArray()
        var error: IOException? = null
        // Seven attempts with delays of 50, 100, 200, 400, 800, 1600 and 3200 ms, about 6.35 s in
        // total; the first attempt also waits.
        for (i in 0..6) {
            // Waiting before each attempt gives the native core time to create the socket file.
            delay(50L shl i)
            try {
                LocalSocket().use { socket ->
                    socket.connect(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                    socket.outputStream.write(bytes)
                }
                return
            } catch (e: IOException) {
                error = e
            }
        }
        // The loop exits without returning only after seven failed attempts, so error is always
        // set here.
        Logger.error(RpcException(command, error!!))
    }
}
