/*
 * A surface view that hands each RecordableSurfaceView callback to one ScreenServerRenderer,
 * passing null for the GL and config arguments. onPause and onResume first pause or resume the
 * view's own rendering and then the renderer, and onResume also supplies the SampleExtractor the
 * renderer decodes from.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.util.Log
import eu.dranovo.hackendebug.thirdparty.RecordableSurfaceView

class ScreenServerSurfaceView : RecordableSurfaceView, RecordableSurfaceView.RendererCallbacks {

    companion object {
        val TAG = "SSSV"
    }

    var renderer:ScreenServerRenderer

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs)  {

        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(false)
        renderer = ScreenServerRenderer(context)

        setRendererCallbacks(this)
    }

    override fun onContextCreated() {
    }

    override fun onDrawFrame(): Boolean {
        return renderer.onDrawFrame(null)
    }

    fun onPause() {
        pause()

        renderer.pause()
    }

    override fun onPreDrawFrame() {
    }

    fun onResume(sampleExtractor: SampleExtractor) {
        Log.d("ScreenServerSV", "onResume()")
        resume()

        renderer.resume(sampleExtractor)
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        Log.d(TAG, "onSurfaceChanged: ${width} x ${height}")

        renderer.onSurfaceChanged(null, width, height)
    }

    override fun onSurfaceCreated() {
        renderer.onSurfaceCreated(null, null)
    }

    override fun onSurfaceDestroyed() {
    }

    /**
     * Must be set before the first size change, because the renderer calls this listener through
     * !! at that point.
     */
    fun setSurfaceListener(surfaceListener: ScreenServerRenderer.SurfaceListener?) {
        renderer.surfaceListener = surfaceListener
    }
}
