/*
 * Robolectric tests that load the module through HostExample on a temporary copy of stubs/data
 * with text edits. They capture standard output and assert on the log lines. Each test calls host
 * once, which sets service. After each test, the automatic job and the manual scene are stopped,
 * every SystemMonitor sampler is stopped and the servers are closed. SystemMonitor is a single
 * shared object, and its start keeps an existing sampler, so a sampler left running would carry
 * into the next test.
 */
package com.bytedance.ttgame.module.udp

import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import app.optional.udp.BuildConfig
import app.optional.udp.SystemMonitor
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class UdpServiceTest {
    /**
     * Holds everything printed once host has redirected System.out.
     */
    private val out = ByteArrayOutputStream()
    private lateinit var service: UdpService

    @After
    fun stop() {
        service.mJobAuto?.cancel()
        service.endManually()
        // Without this, a figure's old job would stay in the shared samplers map and keep its old
        // period in the next test.
        SystemMonitor.run { stopCpuUsage(); stopDbm(); stopNetPackets(); stopFps() }
        HostExample.stop()
    }

    // Loads the module on the stand-in data with these edits
    private fun host(vararg edits: Pair<String, String>): String {
        val data = Files.createTempDirectory("udp").toFile()
        // Each file gets every edit, in order, as a plain text replacement; an edit whose text is
        // not found changes nothing, and gives no error.
        File("stubs/data").listFiles()!!.forEach {
            File(data, it.name).writeText(edits.fold(it.readText()) { json, (a, b) -> json.replace(a, b) })
        }
        // Autoflush makes each line visible to until as soon as it is printed; redirecting before
        // load also captures the init lines.
        System.setOut(PrintStream(out, true))
        service = HostExample.load(data)
        return out.toString()
    }

    // Runs the host until the log holds text, 8 s at most
    private fun until(text: String): String {
        // At most 80 pumps of 100 ms, which is 8 s; once the text appears, the remaining rounds do
        // nothing.
        repeat(80) { if (!out.toString().contains(text)) HostExample.pump(100) }
        return out.toString()
    }

    @Test
    fun onInitRunsOnceInTheMainProcessOnly() {
        // A process name other than the package name makes the ProcessUtils stub report a
        // secondary process.
        ShadowApplication.setProcessName("other")
        assertTrue(!host().contains("onInit"))
        ShadowApplication.setProcessName(getApplication().packageName)
        val module: ModuleLifecycle = Lifecycle()
        // Two calls, and the split giving 2 parts means exactly one ": onInit" line.
        repeat(2) { module.onInit(Lifecycle.moduleContext!!) }
        assertTrue(out.toString().split(": onInit").size == 2)
    }

    @Test
    fun commonSwitchedOffLeavesTheCommonStrategyUnprobed() {
        host("\"common\":true" to "\"common\":false")
        // No round ever finishes here, so this waits the full 8 s before checking.
        val log = until("sent=")
        // The strategy server logs each request URI, so scene=common shows the strategy was
        // fetched but not probed.
        assertTrue(log.contains("scene=common") && !log.contains("sent="))
    }

    @Test
    fun commonStrategyProbesEachTarget() {
        host()
        // Port 40002 has no echo server, so all 5 datagrams are lost; 40001 echoes every one.
        assertTrue(until("40002:sent").contains("40002:sent=5 received=0 loss=100%"))
        assertTrue(Regex("40001:sent=5 received=5 loss=0% rtt=\\d+\\.\\d+ms").containsMatchIn(until("40001:sent")))
    }

    @Test
    fun configOutsideItsWindowProbesNothing() {
        // An endTime of 1 ms after the epoch puts the current time past the window.
        host("\"endTime\":4102444800000" to "\"endTime\":1")
        val log = until("sent=")
        assertTrue(log.contains("Config is not valid") && !log.contains("sent="))
    }

    @Test
    fun manualSceneProbesWithItsTagAndAddress() {
        host("\"common\":true" to "\"common\":false")
        service.startManually(" ", "boss")
        // A blank address is rejected with an error log and no strategy request.
        assertTrue(until("E/{gsdk_udp}").contains("address is null or tag is null"))
        service.startManually("127.0.0.1", "boss")
        val log = until("received=5")
        // Two parts means the game scene was requested exactly once, by the valid call.
        assertTrue(log.split("scene=game").size == 2)
        assertTrue(Regex("boss@127.0.0.1 127.0.0.1:40001 \\+\\d+ms:sent=5 received=5 loss=0%").containsMatchIn(log))
    }

    @Test
    fun endManuallyStopsTheSceneOnly() {
        host()
        service.startManually("127.0.0.1", "boss")
        until("ms:sent=")
        service.endManually()
        // Only output printed after endManually is checked: the common probes must go on, and the
        // tagged scene must not.
        val mark = out.size()
        HostExample.pump(4000)
        val log = out.toString().substring(mark)
        assertTrue(log.contains("40001:sent=") && !log.contains("boss@"))
    }

    @Test
    fun samplesComeFromTheSystem() {
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setRssi(-61)
        shadowOf(getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        host()
        until("net_packets:")
        // The shadow counters jump by 300 and 150 over the baseline the samplers already hold, so
        // the next change reads rx=300 tx=150.
        ShadowTrafficStats.setTotalRxPackets(TrafficStats.getTotalRxPackets().toInt() + 300)
        ShadowTrafficStats.setTotalTxPackets(TrafficStats.getTotalTxPackets().toInt() + 150)
        val log = until("rx=300 tx=150")
        // The RSSI comes from the shadow WifiInfo; fps is nonzero because frames tick on
        // Robolectric's delayed vsync.
        assertTrue(log.contains("rx=300 tx=150") && log.contains("dbm:-61") && Regex("fps:[1-9]").containsMatchIn(log))
        assertTrue(Regex("cpu_usage:\\d+\\.\\d%").containsMatchIn(log))
    }

    @Test
    fun figuresSwitchedOffAreNotSampled() {
        host("\"dbm\":true" to "\"dbm\":false", "\"gpu_mode\":true" to "\"gpu_mode\":false")
        // The dbm figure never appears, so until waits the full 8 s; with gpu_mode off, fps reads
        // 0.
        assertTrue(until("dbm:").contains("fps:0") && !out.toString().contains("dbm:"))
    }

    @Test
    fun diagnosisStartNamesVersionAndDevice() {
        // The expected SDK level is the one Robolectric runs this test on.
        assertTrue(host().contains("diagnosis start: udp ${BuildConfig.MODULE_VERSION_NAME} on ${Build.MODEL}, sdk 35"))
    }
}
