/*
 * Runs one UDP probe round against one target. Call startReceiving first: it starts a daemon
 * thread that records the echoes of the round. runSender then sends numbered, time-stamped
 * datagrams and waits for late echoes. It then closes the shared socket, which ends the receiver,
 * and logs sent, received, loss and mean RTT.
 */
package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

// One probe round: numbered, time-stamped datagrams to the target, round-trip times from its echoes
class UdpSession(config: UdpConfig, private val target: ProbeTarget, val tag: String, val ip: String, val startTime: Long) {
    /**
     * Bound to an ephemeral local port, and shared by the sender and the receiver thread; closing
     * it is the only way the receiver loop ends.
     */
    private val socket = DatagramSocket()
    /**
     * Keyed by sequence number and written by the receiver thread; its size is the count of
     * distinct sequences echoed.
     */
    private val rttMs = ConcurrentHashMap<Int, Double>()

    fun label() = "${target.ip()}:${target.port()}".let {
        if (tag.isEmpty()) it else "$tag@$ip $it +${System.currentTimeMillis() - startTime}ms"
    }

    fun startReceiving() = thread(isDaemon = true) {
        val packet = DatagramPacket(ByteArray(12), 12)
        try {
            while (true) {
                socket.receive(packet)
                val data = ByteBuffer.wrap(packet.data)
                // The echo carries back the sender's own nanoTime, so the RTT uses one clock;
                // putIfAbsent keeps the first time of a duplicate echo.
                rttMs.putIfAbsent(data.int, (System.nanoTime() - data.long) / 1e6)
            }
        } catch (e: IOException) {
            // runSender closed the socket
        }
    }

    suspend fun runSender(config: UdpConfig, target: ProbeTarget) = withContext(Dispatchers.IO) {
        val count = config.count()
        try {
            for (seq in 0 until count) {
                // Layout: a 4-byte sequence, then an 8-byte nanoTime, big-endian, matching the
                // 12-byte receive buffer.
                val data = ByteBuffer.allocate(12).putInt(seq).putLong(System.nanoTime()).array()
                socket.send(DatagramPacket(data, 12, InetSocketAddress(target.ip(), target.port())))
                delay(config.interval())
            }
            // The interval delay also follows the last datagram, so the wait for late echoes is
            // that interval plus 500 ms.
            delay(500) // late replies
        } finally {
            // This runs even on cancellation, so the receiver thread never outlives the round.
            socket.close()
        }
        val rtt = if (rttMs.isEmpty()) "-" else "%.2f".format(rttMs.values.average())
        // Loss uses integer division: 5 sent and 4 received gives 1*100/5 = 20%; the RTT averages
        // only the echoes received.
        val result = "${label()}:sent=$count received=${rttMs.size} loss=${(count - rttMs.size) * 100 / count}% rtt=${rtt}ms"
        Timber.tag("{gsdk_udp}").i(result)
        MonitorLogger.log(SdkMonitorManager.INSTANCE, result)
    }
}
