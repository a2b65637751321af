// Stand-in for the SDK host's settings service: answers with the app settings read from a JSON file.
package com.bytedance.ttgame.main.internal.settings

import java.io.File
import org.json.JSONObject

interface IGsdkSettingsService {
    fun initAPPSettings(params: JSONObject?): IGsdkSettingsService?
    fun requestAPPSettings(callback: SettingsUpdateCallback)

    interface SettingsUpdateCallback {
        fun onSettingsUpdate(settings: JSONObject?)
    }
}

class FileSettingsService(private val file: File) : IGsdkSettingsService {
    override fun initAPPSettings(params: JSONObject?) = this

    override fun requestAPPSettings(callback: IGsdkSettingsService.SettingsUpdateCallback) =
        callback.onSettingsUpdate(JSONObject(file.readText()))
}
