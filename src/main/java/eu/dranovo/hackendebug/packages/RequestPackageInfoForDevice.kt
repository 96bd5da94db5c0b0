/*
 * Hands the referenced device to handleDevice with only onPackageInfo set, so its remaining
 * parameters keep their defaults.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo

import kotlin.jvm.internal.Ref

suspend fun TargetConnectionsManager.requestPackageInfoForDevice(
    device: Ref.ObjectRef<AndroidDevice>,
    onPackageInfo: ((List<TargetPackageInfo>) -> Unit)
) {
    handleDevice(device.element, onPackageInfo = onPackageInfo)
}
