/*
 * Requests one package's icon from a device; onIcon receives the Bitmap, or null.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Passes null for the package-info callback and false as handleDevice's last argument.
 */
internal suspend fun TargetConnectionsManager.requestIcon(
    device: AndroidDevice,
    onIcon: (Bitmap?) -> Unit,
    packageName: String
) = handleDevice(device, null, onIcon, packageName, false)
