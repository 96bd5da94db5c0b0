/*
 * Hands a bitmap, unchanged, to an icon callback on the caller's thread.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap

fun deliverIcon(onIcon: (Bitmap) -> Unit, bitmap: Bitmap) {
    onIcon(bitmap)
}
