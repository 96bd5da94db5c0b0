/*
 * Passes a possibly null bitmap unchanged to the caller's icon callback.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap

internal fun TargetConnectionsManager.deliverIcon(onIcon: (Bitmap?) -> Unit, bmp: Bitmap?) {
    onIcon(bmp)
}
