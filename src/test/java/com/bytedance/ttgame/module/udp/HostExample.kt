package com.bytedance.ttgame.module.udp

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.settings.FileSettingsService
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.module.udp.api.IUdpService
import g.base.mp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import stubs.EchoServer
import stubs.StrategyServer
import timber.log.Timber

// Plays the SDK host (see README)
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val service = load(File(System.getProperty("udp.data", "stubs/data")))
        // Five seconds of pumping lets the automatic probes run before the manual scene starts.
        pump(5000)
        service.startManually(System.getProperty("udp.address", "127.0.0.1"), System.getProperty("udp.tag", "battle"))
        pump(5000)
        service.endManually()
        pump(4000)
        stop()
    }

    companion object {
        /**
         * Kept so that stop can close them after the run.
         */
        private var servers = listOf<java.io.Closeable>()

        fun load(data: File): UdpService {
            ShadowLog.stream = System.out
            // Uprooting first stops a second load in the same JVM from printing each Timber line
            // twice; DebugTree output reaches standard output through ShadowLog.
            Timber.uprootAll()
            Timber.plant(Timber.DebugTree())
            // Robolectric's vsync comes at once: a delay keeps frames on its clock
            ShadowChoreographer.setPostFrameCallbackDelay(1)
            // Bound to an ephemeral loopback port; its url becomes the SdkConfig base URL.
            val strategy = StrategyServer(data)
            servers = listOf(strategy, EchoServer(40001))
            val service = UdpService()
            // All three services are in the registry by the time the module's onInit runs.
            ModuleManager.registerService(IUdpService::class.java, service)
            ModuleManager.registerService(IRetrofitService::class.java, object : IRetrofitService {})
            ModuleManager.registerService(IGsdkSettingsService::class.java, FileSettingsService(File(data, "settings.json")))
            val module: ModuleLifecycle = Lifecycle()
            // The mp pairs the application context with the SdkConfig.
            module.onInit(mp(RuntimeEnvironment.getApplication(), SdkConfig(strategy.url)))
            return service
        }

        // Runs the main looper for ms, its clock kept with the wall clock
        fun pump(ms: Long) = repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The real sleep lets IO coroutines and socket threads, which run on wall time, keep
            // pace with the looper clock.
            Thread.sleep(16)
        }

        fun stop() = servers.forEach { it.close() }
    }
}
