/*
 * Logs one monitor event that names the module version, the device model and the Android SDK
 * level.
 */
package app.optional.udp

import android.os.Build
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager

object DiagnosisStarter {
    fun start() = MonitorLogger.log(SdkMonitorManager.INSTANCE,
        "diagnosis start: udp ${BuildConfig.MODULE_VERSION_NAME} on ${Build.MODEL}, sdk ${Build.VERSION.SDK_INT}")
}
