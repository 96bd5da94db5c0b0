/*
 * Links a recordable surface to ScreencapRenderer. The view registers itself as the renderer
 * callbacks and forwards surface creation, size changes and frame drawing to the renderer, passing
 * null for the GL arguments. onResume sizes the surface buffer from the saved video preferences,
 * turned to match the screen orientation, then resumes the view and then the renderer with the
 * device. onPause pauses both in the same order.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.thirdparty.RecordableSurfaceView

class ScreencapSurfaceView(context: Context, attrs: AttributeSet): RecordableSurfaceView(context, attrs),
    RecordableSurfaceView.RendererCallbacks {

    lateinit var renderer: ScreencapRenderer

    init {
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(false)

        // The renderer is assigned before the view registers itself, so the lateinit is set before
        // any callback can reach it.
        renderer = ScreencapRenderer(context)
        setRendererCallbacks(this)
    }

    override fun onSurfaceCreated() {
        renderer.onSurfaceCreated(null, null)
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        renderer.onSurfaceChanged(null, width, height)
    }

    override fun onPreDrawFrame() {
    }

    override fun onDrawFrame() = renderer.onDrawFrame(null)

    override fun onContextCreated() {

    }

    override fun onSurfaceDestroyed() {
    }

    fun setSurfaceListener(l: ScreencapRenderer.SurfaceListener?){
        renderer.surfaceListener = l
    }

    fun onPause()
    {
        pause()
        renderer.pause()
    }

    fun onResume(device: AndroidDevice?, screenWidth:Int, screenHeight: Int) {
        val videoPrefs = ScreencapRenderer.getVideoPrefs(context)
        val (width, height) = videoPrefs

        // Swap the preferred video dimensions when the screen is taller than wide
        val portrait = screenWidth < screenHeight
        // For example, preferences of 1280x720 on a 1080x2340 screen give a 720x1280 buffer; on a
        // landscape or square screen the buffer stays 1280x720.
        val finalWidth = if(portrait) height else width
        val finalHeight =  if(!portrait) height else width


        holder.setFixedSize(finalWidth, finalHeight)
        resume()
        renderer.resume(device, screenWidth, screenHeight)
    }

    companion object
}
