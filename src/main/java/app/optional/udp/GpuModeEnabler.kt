package app.optional.udp

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

// GPU mode counts the frames rendered on the main thread; the fps sampler reads the count
object GpuModeEnabler : Choreographer.FrameCallback {
    @Volatile
    var frames = 0L

    override fun doFrame(frameTimeNanos: Long) {
        frames++
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Posted to the main looper because Choreographer.getInstance() belongs to the calling looper
     * thread. Removing first keeps a single callback when enable runs twice.
     */
    fun enable() = Handler(Looper.getMainLooper()).post {
        Choreographer.getInstance().run { removeFrameCallback(GpuModeEnabler); postFrameCallback(GpuModeEnabler) }
    }
}
