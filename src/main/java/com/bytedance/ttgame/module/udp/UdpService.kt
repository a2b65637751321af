/*
 * Runs UDP network diagnosis in the app's main process, using Retrofit to fetch a probe strategy
 * and a coroutine ticker to repeatedly start a UdpSession for each of the strategy's targets.
 * onInit reads feature switches from remote settings, then runs the "common" strategy together
 * with a second loop that drives SystemMonitor sampling. startManually runs the "game" strategy
 * for a given address and tag; endManually cancels that run. The enable flags and the two interval
 * fields are shared mutable state: the settings callback writes the flags, the loops read them on
 * every tick, and each fetch overwrites the intervals.
 */
package com.bytedance.ttgame.module.udp

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService.SettingsUpdateCallback
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.module.udp.net.UdpApi
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import app.optional.udp.DiagnosisStarter
import app.optional.udp.GpuModeEnabler
import app.optional.udp.MonitorLogger
import app.optional.udp.ProbeTarget
import app.optional.udp.StrategyResponse
import app.optional.udp.SystemMonitor
import app.optional.udp.UdpConfig
import app.optional.udp.UdpSession
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ticker
import org.json.JSONObject
import timber.log.Timber

class UdpService : IUdpService {
    /**
     * Resolved on the first fetchConfig call, so Lifecycle.moduleContext must be set by then, or
     * the !! in baseUrlInitializer throws.
     */
    private val baseUrl: String by lazy { baseUrlInitializer() }

    var initialized = false

    /**
     * All switches default to true and are overwritten only by the settings callback in
     * fetchSettings; the loops re-read them on each tick, so a change takes effect at the next
     * tick.
     */
    var enableCommon = true
    var enableScene = true
    var enableCpuUsage = true
    var enableDbm = true
    var enableFps = true
    var enableNetPackets = true
    var enableGPUMode = true

    override fun init() {

    }

    /**
     * Each is replaced by a new launch: the manual job by every startManually call, the auto job
     * in onInit.
     */
    var mJobManually: Job? = null
    var mJobAuto: Job? = null

    /**
     * Whole seconds, derived by dividing the strategy's millisecond periods by 1000; 0 turns off
     * that branch in startMonitor, so a period under 1000 ms disables it.
     */
    var systemInfoInterval = 0
    var fpsInterval = 0

    @ExperimentalCoroutinesApi
    @ExperimentalTime
    @ObsoleteCoroutinesApi
    override fun onInit(app: Context?, sdkConfig: SdkConfig?) {
        if (!ProcessUtils.isInMainProcess(app)) return

        // Ensures the rest of onInit runs at most once per instance.
        if (!initialized) initialized = true else return

        Timber.tag("{gsdk_udp}").i("onInit")
        fetchSettings(app)
        DiagnosisStarter.start()
        // enableGPUMode is read only here, once, so a later settings update does not change GPU
        // mode.
        if (enableGPUMode) GpuModeEnabler.enable()

        if (mJobAuto?.isActive == true) mJobAuto?.cancel()

        // Any exception, such as a failed request or a null body in fetchConfig, ends this job and
        // is only logged.
        mJobAuto = CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("{gsdk_udp}").e(throwable)
        }) {
            Timber.tag("{gsdk_udp}").i("start common fetchConfig")
            MonitorLogger.log(SdkMonitorManager.INSTANCE,
                "start common fetchConfig")
            val strategyData = fetchConfig(0)
            if (strategyData == null) return@launch

            // Example: systemInfoPeriod 10000 gives systemInfoInterval 10 and a rate of 60000 /
            // 10000 = 6; the != 0 checks avoid dividing by zero.
            systemInfoInterval = strategyData.config().systemInfoPeriod() / 1000
            fpsInterval = strategyData.config().fpsPeriod() / 1000
            if (strategyData.config().systemInfoPeriod() != 0)
                SystemMonitor.setSystemInfoRate(60000 / strategyData.config().systemInfoPeriod())
            if (strategyData.config().fpsPeriod() != 0)
                SystemMonitor.setFpsRate(60000 / strategyData.config().fpsPeriod())

            Timber.tag("{gsdk_udp}").i("strategyData:$strategyData")
            MonitorLogger.log(SdkMonitorManager.INSTANCE, "strategyData:$strategyData")

            // Launched as a child of this job, so cancelling mJobAuto also stops the monitor loop.
            startMonitor(this, strategyData.config())
            // The first tick comes immediately, then one every tickerPeriod milliseconds.
            val ticker = ticker(delayMillis = strategyData.config().tickerPeriod(), initialDelayMillis = 0L)
            while (!ticker.isClosedForReceive) {
                ticker.receive()
                // Checked on every tick; outside the window, including before it opens, the probe
                // loop ends, while the monitor child keeps its own ticker.
                if (!validConfig(strategyData.config())) {
                    Timber.tag("{gsdk_udp}").i("Config is not valid")
                    MonitorLogger.log(SdkMonitorManager.INSTANCE, "Config is not valid")
                    ticker.cancel()
                    return@launch
                }

                if (!enableCommon) return@launch

                // Every tick builds fresh sessions for all targets.
                strategyData.targets().forEach { t ->
                    start(this, strategyData.config(), t)
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    @ObsoleteCoroutinesApi
    private fun startMonitor(scope: CoroutineScope, config: UdpConfig) {
        // cnt counts elapsed seconds; with an interval of 5, ticks 5, 10 and 15 are due, and each
        // due tick starts or stops each sampler according to its current flag.
        scope.launch(Dispatchers.IO) {
            var cnt = 0
            // Ticks every second; the intervals are counted in seconds
            val ticker = ticker(delayMillis = 1000, initialDelayMillis = 0L)
            while (!ticker.isClosedForReceive) {
                ticker.receive()
                cnt++
                if (systemInfoInterval != 0 && cnt % systemInfoInterval == 0) {
                    if (enableCpuUsage) SystemMonitor.startCpuUsage() else SystemMonitor.stopCpuUsage()
                    if (enableDbm) SystemMonitor.startDbm() else SystemMonitor.stopDbm()
                    if (enableNetPackets)
                        // Net packet sampling gets the period in milliseconds, not the derived
                        // seconds.
                        SystemMonitor.startNetPackets(config.systemInfoPeriod())
                    else
                        SystemMonitor.stopNetPackets()
                }
                if (fpsInterval != 0 && cnt % fpsInterval == 0) {
                    if (enableFps) SystemMonitor.startFps() else SystemMonitor.stopFps()
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    @ObsoleteCoroutinesApi
    override fun startManually(address: String, tag: String) {
        // Cancelling first leaves only one manual run active at a time.
        mJobManually?.cancel()

        mJobManually = CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("{gsdk_udp}").e(throwable)
        }) {
            Timber.tag("{gsdk_udp}").i("start game fetchConfig")
            MonitorLogger.log(SdkMonitorManager.INSTANCE,
                "start game fetchConfig")
            // Captured before the fetch and passed unchanged to every session of this run.
            val startTime = System.currentTimeMillis()

            if (address.isBlank() || tag.isBlank()) {
                Timber.tag("{gsdk_udp}").e("address is null or tag is null")
                return@launch
            }

            val strategyData = fetchConfig(1, address)
            if (strategyData == null) return@launch

            // These writes also change the intervals used by the monitor loop started from onInit.
            // Example: fpsPeriod 2000 gives fpsInterval 2 and an FPS rate of 30.
            systemInfoInterval = strategyData.config().systemInfoPeriod() / 1000
            fpsInterval = strategyData.config().fpsPeriod() / 1000
            SystemMonitor.setSystemInfoRate(60000 / strategyData.config().systemInfoPeriod())
            SystemMonitor.setFpsRate(60000 / strategyData.config().fpsPeriod())

            Timber.tag("{gsdk_udp}").i("strategyData:$strategyData")
            MonitorLogger.log(SdkMonitorManager.INSTANCE, "strategyData:$strategyData")

            val ticker = ticker(delayMillis = strategyData.config().tickerPeriod(), initialDelayMillis = 0L)
            while (!ticker.isClosedForReceive) {
                ticker.receive()
                if (!validConfig(strategyData.config())) {
                    Timber.tag("{gsdk_udp}").i("Config is not valid")
                    MonitorLogger.log(SdkMonitorManager.INSTANCE, "Config is not valid")
                    ticker.cancel()
                    return@launch
                }

                // Mirrors the common path, but is gated by the scene switch.
                if (!enableScene) return@launch

                strategyData.targets().forEach { t ->
                    start(this, strategyData.config(), t, tag, address, startTime)
                }
            }
        }
    }

    override fun endManually() {
        // Cancelling the job also cancels the sender coroutines launched in its scope.
        mJobManually?.cancel()
    }

    /**
     * Builds one UdpSession, starts its receiving synchronously, then launches runSender in the
     * caller's scope so the sender lives as long as the caller's job; the common path keeps the
     * empty tag, empty ip and zero startTime defaults.
     */
    @ObsoleteCoroutinesApi
    private fun start(
        scope: CoroutineScope,
        config: UdpConfig,
        target: ProbeTarget,
        tag: String = "", ip: String = "", startTime: Long = 0L
    ) {
        val session = UdpSession(config, target, tag, ip, startTime)
        Timber.tag("{gsdk_udp}").i("${session.label()}:startReceive")
        MonitorLogger.log(SdkMonitorManager.INSTANCE, "${session.label()}:startReceive")
        session.startReceiving()
        Timber.tag("{gsdk_udp}").i("${session.label()}:startSend")
        MonitorLogger.log(SdkMonitorManager.INSTANCE, "${session.label()}:startSend")
        scope.launch {
            session.runSender(config, target)
        }
    }

    // The config only applies between its start and end timestamps
    private fun validConfig(config: UdpConfig): Boolean {
        // Both bounds are inclusive, and the clock is read once per bound.
        return System.currentTimeMillis() >= config.startTime()
                && System.currentTimeMillis() <= config.endTime()
    }

    // Mode 0 requests the common strategy, any other mode the game strategy
    internal suspend fun fetchConfig(mode: Int, ip: String = ""): StrategyResponse? =
        withContext(Dispatchers.IO) {
            // A new Retrofit instance is built on baseUrl on every call; if the service is not
            // registered, the !! throws. In mode 0 the ip is the empty default.
            ModuleManager.getService(IRetrofitService::class.java).let { retrofitService ->
                val udpApi = retrofitService!!.createNewRetrofit(baseUrl)
                    .create(UdpApi::class.java)
                val call = if (mode == 0) {
                    udpApi.getStrategy("common", ip)
                } else {
                    udpApi.getStrategy("game", ip)
                }
                // execute blocks, which is why the body runs on Dispatchers.IO; a null body makes
                // !! throw into the caller's exception handler, and a null data() makes the caller
                // stop.
                call.execute().let {
                    val response = it.body()!!
                    MonitorLogger.log(SdkMonitorManager.INSTANCE,
                        "getConfig: code is ${response.code()},message is ${response.message()}")
                    return@withContext response.data()
                }
            }
        }

    private fun fetchSettings(context: Context?) {
        // Without a context no settings are requested and every switch keeps its current value.
        if (context == null) return

        ModuleManager.getService(IGsdkSettingsService::class.java)?.run {
            initAPPSettings(null)?.requestAPPSettings(object : SettingsUpdateCallback {
                override fun onSettingsUpdate(settings: JSONObject?) {
                    if (settings == null) return

                    try {
                        val diagJson = settings.optJSONObject("gsdk_diagnosis_setting")
                        // Keys missing inside an object fall back to true; if
                        // "gsdk_diagnosis_setting" or "sys_info" is missing, the flags that object
                        // would set stay unchanged.
                        diagJson?.apply {
                            enableCommon = optBoolean("common", true)
                            enableScene = optBoolean("scene", true)
                            val sysInfoJson = optJSONObject("sys_info")
                            sysInfoJson?.apply {
                                enableCpuUsage = optBoolean("cpu_usage", true)
                                enableDbm = optBoolean("dbm", true)
                                enableFps = optBoolean("fps", true)
                                enableNetPackets = optBoolean("net_packets", true)
                                // gpu_mode is read from sys_info, unlike the common and scene
                                // switches.
                                enableGPUMode = optBoolean("gpu_mode", true)
                            }
                            Timber.tag("{gsdk_udp}").i("settings:$this")
                        }
                    } catch (e: Exception) {
                        // Flags assigned before the exception keep their new values.
                        Timber.tag("{gsdk_udp}").w(e.localizedMessage)
                    }
                }
            })
        }
    }
}

// The strategy server's URL is set in the SdkConfig handed to Lifecycle.onInit
private fun baseUrlInitializer() = Lifecycle.moduleContext!!.b.baseUrl
