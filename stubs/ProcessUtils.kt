// Stand-in for the SDK host's process helper: the main process is named as the package.
package com.bytedance.ttgame.sdk.module.utils

import android.app.Application
import android.content.Context

object ProcessUtils {
    fun isInMainProcess(context: Context?) = context != null && Application.getProcessName() == context.packageName
}
