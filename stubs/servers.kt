// Plain stand-ins for the strategy server (HTTP, serves <scene>.json of a folder) and the probe targets (UDP echo).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress.getLoopbackAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class StrategyServer(data: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(getLoopbackAddress(), 0), 0).apply {
        createContext("/get_strategy") {
            println("strategy server: ${it.requestURI}")
            val reply = File(data, Regex("scene=(\\w+)").find(it.requestURI.query)!!.groupValues[1] + ".json").readBytes()
            it.sendResponseHeaders(200, reply.size.toLong())
            it.responseBody.use { body -> body.write(reply) }
        }
        start()
    }
    val url = "http://${server.address.hostString}:${server.address.port}/"

    override fun close() = server.stop(0)
}

class EchoServer(port: Int) : Closeable {
    private val socket = DatagramSocket(port, getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            runCatching { while (true) socket.run { receive(packet); send(packet) } }
        }
    }

    override fun close() = socket.close()
}
