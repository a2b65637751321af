// Stand-in for the SDK host's network service: a Retrofit that reads JSON replies with Gson.
package com.bytedance.ttgame.framework.module.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): Retrofit =
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
}
