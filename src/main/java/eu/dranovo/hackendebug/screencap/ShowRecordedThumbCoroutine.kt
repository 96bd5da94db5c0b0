/*
 * Puts the bitmap held in the shared reference onto the activity's ibThumb button and fades it in
 * over one second. It also makes a tap open latestUri as an MP4 video. It touches views, so run
 * must execute on the main thread.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import kotlin.jvm.internal.Ref

internal class ShowRecordedThumbCoroutine(
    private val activity: ScreenServerActivity,
    private val thumb: Ref.ObjectRef<Bitmap>,
    private val latestUri: Uri
) {

    fun run() {
        activity.binding.ibThumb.setImageBitmap(thumb.element)
        // Starts fully transparent so the fade runs from 0 to 1.
        activity.binding.ibThumb.alpha = 0.0f
        activity.binding.ibThumb.animate().alpha(1f).setDuration(1000).start()
        activity.binding.ibThumb.visibility = View.VISIBLE
        activity.binding.ibThumb.setOnClickListener {
            try {
                val videoIntent = Intent(Intent.ACTION_VIEW, latestUri).apply {
                    // Sets the data and the type together, because setting either one alone clears
                    // the other.
                    setDataAndType(latestUri, "video/mp4")
                }
                @Suppress("DEPRECATION")
                activity.startActivityForResult(videoIntent, ScreenServerActivity.THUMB_REQUEST_CODE)
            } catch (e: Exception) {
                // Failures such as no app handling the intent are only printed, so the tap does
                // nothing.
                e.printStackTrace()
            }
        }
    }
}
