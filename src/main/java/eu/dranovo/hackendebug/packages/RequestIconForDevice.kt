/*
 * Asks handleDevice for the icon of packageName on the device held in the reference, passing no
 * package-info callback.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap

import eu.dranovo.hackendebug.adb.AndroidDevice

import kotlin.jvm.internal.Ref

suspend fun TargetConnectionsManager.requestIconForDevice(
    device: Ref.ObjectRef<AndroidDevice>,
    onIcon: (Bitmap?) -> Unit,
    packageName: String
) {
    handleDevice(
        device.element,
        null,
        onIcon,
        packageName,
        false
    )
}
