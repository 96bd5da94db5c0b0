/*
 * Bundles a point and a size into one immutable value.
 */
package eu.dranovo.hackendebug.utils

import android.graphics.Point
import android.util.Size

data class Position(val point: Point, val size: Size)
