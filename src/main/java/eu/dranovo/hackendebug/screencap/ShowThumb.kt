/*
 * Shows a video thumbnail with a one-second fade-in and makes tapping it open latestUri as MP4
 * video.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View

internal suspend fun ScreenServerActivity.showThumb(thumb: Bitmap?, latestUri: Uri) {
    binding.ibThumb.setImageBitmap(thumb)
    // Starting from alpha 0 lets the animation below fade the thumbnail in to full opacity over
    // 1000 ms.
    binding.ibThumb.alpha = 0f
    binding.ibThumb.animate().alpha(1f).setDuration(1000).start()
    binding.ibThumb.visibility = View.VISIBLE
    binding.ibThumb.setOnClickListener {
        try {
            val uri = latestUri
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Setting data and MIME type in one call matters, because setData or setType alone
            // clears the other.
            intent.setDataAndType(uri, "video/mp4")
            startActivityForResult(intent, ScreenServerActivity.THUMB_REQUEST_CODE)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
