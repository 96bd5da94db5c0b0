/*
 * Pairs an android.graphics.Point with an android.util.Size in one value.
 */
package unnamed

import android.graphics.Point
import android.util.Size

data class Position(
    val point: Point,
    val size: Size
)
