// Stand-in for the SDK host's network service: sends an API interface's HTTP GETs, reads the JSON replies with Gson.
package com.bytedance.ttgame.framework.module.network

import com.google.gson.Gson
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.ei
import g.wrapper.baselib.ttnet.fa
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.net.URL
import java.net.URLEncoder

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String) = Retrofit(baseUrl)
}

class Retrofit(private val baseUrl: String) {
    @Suppress("UNCHECKED_CAST")
    fun <T> create(api: Class<T>): T = Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, method, args ->
        val query = method.parameterAnnotations.withIndex().joinToString("&") { (i, annotations) ->
            annotations.filterIsInstance<fa>().first().a + "=" + URLEncoder.encode(args[i] as String, "UTF-8")
        }
        val url = URL("$baseUrl${method.getAnnotation(ei::class.java).a}?$query")
        val body = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
        cw { Gson().fromJson<Any>(url.readText(), body) }
    } as T
}
