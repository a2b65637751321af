// Stand-in for the SDK's event monitor: prints each event on standard output.
package com.bytedance.ttgame.sdk.module.core.internal.monitor

class SdkMonitorManager {
    fun monitorEvent(module: String, event: String) = println("monitor [$module] $event")

    companion object {
        @JvmField
        val INSTANCE = SdkMonitorManager()
    }
}
