package app.optional.udp

import android.net.TrafficStats
import android.net.wifi.WifiManager
import com.bytedance.ttgame.module.udp.Lifecycle
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Samples each figure at its rate, one monitor line a sample
object SystemMonitor {
    /**
     * 60000 ms, one sample a minute, until a rate is set.
     */
    private var systemInfoPeriod = 60000L
    private var fpsPeriod = 60000L
    /**
     * One running job per figure name; stop removes it, so a later start launches a fresh one.
     */
    private val samplers = ConcurrentHashMap<String, Job>()

    // Rates are samples per minute
    fun setSystemInfoRate(rate: Int) = run { systemInfoPeriod = 60000L / rate }
    /**
     * Rate 4 gives a 15000 ms period, and rate 0 throws ArithmeticException. A sampler reads its
     * period when it starts, so set rates before starting.
     */
    fun setFpsRate(rate: Int) = run { fpsPeriod = 60000L / rate }

    // CPU time of this process in % of the wall time
    fun startCpuUsage() = change(::cpuTimeMs).let { cpu ->
        start("cpu_usage", systemInfoPeriod) { cpu().let { (ms, wall) -> "%.1f%%".format(ms * 100.0 / wall) } }
    }

    /**
     * A null context or WifiManager throws inside the sampler's coroutine and ends that sampler.
     */
    fun startDbm() = start("dbm", systemInfoPeriod) {
        "${Lifecycle.moduleContext!!.a.applicationContext.getSystemService(WifiManager::class.java)!!.connectionInfo.rssi}"
    }

    /**
     * Unlike the other figures, this one takes its period directly in ms, not as a rate.
     */
    fun startNetPackets(period: Int) {
        // Baselines are read now, so the first sample counts packets since this call.
        val rx = change(TrafficStats::getTotalRxPackets)
        val tx = change(TrafficStats::getTotalTxPackets)
        start("net_packets", period.toLong()) { "rx=${rx().first} tx=${tx().first}" }
    }

    /**
     * Frames times 1000 over the wall ms: 3000 frames in 60000 ms gives 50. The count stays 0
     * while GPU mode is off.
     */
    fun startFps() = change { GpuModeEnabler.frames }.let { fps ->
        start("fps", fpsPeriod) { fps().let { (frames, wall) -> "${frames * 1000 / wall}" } }
    }

    fun stopCpuUsage() = stop("cpu_usage")
    fun stopDbm() = stop("dbm")
    fun stopNetPackets() = stop("net_packets")
    fun stopFps() = stop("fps")

    // A figure already sampled keeps its sampler
    private fun start(figure: String, period: Long, sample: () -> String) {
        // A second start keeps the first sampler with its period and drops the new lambda.
        samplers.computeIfAbsent(figure) {
            CoroutineScope(Dispatchers.IO).launch {
                while (isActive) {
                    // Delay comes first, so the first line appears one full period after start.
                    delay(period)
                    MonitorLogger.log(SdkMonitorManager.INSTANCE, "$figure:${sample()}")
                }
            }
        }
    }

    private fun stop(figure: String) = samplers.remove(figure)?.cancel()

    // Each call gives the counter's growth since the last one and the wall time between, in ms
    private fun change(read: () -> Long): () -> Pair<Long, Long> {
        // The baseline is taken when change is called, not when the first sample runs.
        var count = read()
        var time = System.currentTimeMillis()
        return {
            val now = read() to System.currentTimeMillis()
            (now.first - count to now.second - time).also { count = now.first; time = now.second }
        }
    }

    // utime + stime from /proc/self/stat, in clock ticks of 10 ms
    private fun cpuTimeMs() = File("/proc/self/stat").readText().substringAfterLast(')').trim().split(' ')
        .let { (it[11].toLong() + it[12].toLong()) * 10 }
}
