/*
 * Stores the module context given at init in a shared static field, then forwards its a and b
 * values to the registered IUdpService's onInit.
 */
package com.bytedance.ttgame.module.udp

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import g.base.mp
import kotlin.time.ExperimentalTime

class Lifecycle : ModuleLifecycle {

    companion object {

        @JvmField
        var moduleContext: mp? = null
    }

    @ExperimentalTime
    override fun onInit(subModuleContext: mp) {
        moduleContext = subModuleContext
        // Throws if no IUdpService is registered.
        ModuleManager.getService(IUdpService::class.java)!!.onInit(
            subModuleContext.a,
            subModuleContext.b
        )
    }
}
