package com.bytedance.ttgame.module.udp.net

import app.optional.udp.k
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.ei
import g.wrapper.baselib.ttnet.fa

interface UdpApi {
    @ei(a = "get_strategy")
    fun getStrategy(@fa(a = "scene") scene: String, @fa(a = "ip") ip: String): cw<k>
}
