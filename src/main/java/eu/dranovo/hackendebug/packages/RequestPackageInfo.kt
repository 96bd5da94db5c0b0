/*
 * Requests package info for every package on a device; onPackageInfo receives the list, or null.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal suspend fun TargetConnectionsManager.requestPackageInfo(
    device: AndroidDevice,
    onPackageInfo: (List<TargetPackageInfo>?) -> Unit
) = handleDevice(device, onPackageInfo)
