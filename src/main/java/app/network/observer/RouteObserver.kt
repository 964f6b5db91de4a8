package app.network.observer

import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object RouteObserver {
    /**
     * Connects to the route server at [host]:[port], sends [token] and a newline, and emits each
     * line the server answers until it closes the connection.
     */
    fun fetch(host: String, port: Int, token: String): Flow<String> = flow {
        Socket(host, port).use { socket ->
            socket.getOutputStream().write("$token\n".toByteArray())
            val reader = socket.getInputStream().bufferedReader()
            while (true) {
                emit(reader.readLine() ?: break)
            }
        }
    }.flowOn(Dispatchers.IO)
}
