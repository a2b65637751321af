// Stand-in for the SDK host's module SPI: the lifecycle it calls on each module, and its service registry.
package com.bytedance.ttgame.framework.module.spi

import g.base.mp
import java.util.concurrent.ConcurrentHashMap

interface ModuleLifecycle {
    fun onInit(subModuleContext: mp)
}

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(type: Class<T>, service: T) = services.put(type, service)

    fun <T> getService(type: Class<T>): T? = type.cast(services[type])
}
