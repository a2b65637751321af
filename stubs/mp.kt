// Stand-in for the SDK host's module context: a is the Android Context, b the SdkConfig.
package g.base

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

class mp(val a: Context, val b: SdkConfig)
