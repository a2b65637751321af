/*
 * Declares a Retrofit GET call to get_strategy, sending scene and ip as query parameters.
 */
package com.bytedance.ttgame.module.udp.net

import app.optional.udp.ApiResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface UdpApi {
    @GET("get_strategy")
    fun getStrategy(@Query("scene") scene: String, @Query("ip") ip: String): Call<ApiResponse>
}
