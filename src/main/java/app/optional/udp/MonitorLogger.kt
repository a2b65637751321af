package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager

/**
 * Every monitor line of this module carries the gsdk_udp module name.
 */
object MonitorLogger {
    // One event of this module in the SDK monitor
    fun log(monitor: SdkMonitorManager, line: String) = monitor.monitorEvent("gsdk_udp", line)
}
