/*
 * Service the module registers for the host: initialisation, plus starting and ending a probe
 * scene by address and tag.
 */
package com.bytedance.ttgame.module.udp.api

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

interface IUdpService {
    fun init()
    fun onInit(app: Context?, sdkConfig: SdkConfig?)
    fun startManually(address: String, tag: String)
    fun endManually()
}
