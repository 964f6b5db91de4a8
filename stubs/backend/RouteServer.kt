// Stand-in for the service's route server (read by RouteObserver): one token line in, one RouteConfig JSON line out.
package backend

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Listens on 127.0.0.1 (ephemeral port); [answer] gives the line for a token, null closes the connection unanswered. */
internal class RouteServer(private val answer: (String) -> String?) {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "stub-route-server") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) {
        try {
            client.use {
                it.soTimeout = 10_000
                val token = it.getInputStream().bufferedReader().readLine() ?: return
                val line = answer(token.trim()) ?: return
                it.getOutputStream().write("$line\n".toByteArray())
                it.getOutputStream().flush()
            }
        } catch (e: IOException) {
            System.err.println("stub route server: $e")
        }
    }

    fun close() = socket.close()
}
