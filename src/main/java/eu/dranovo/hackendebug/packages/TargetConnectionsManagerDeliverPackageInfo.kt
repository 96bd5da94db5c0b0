/*
 * Hands the package info list unchanged to the given callback, on the calling thread.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal fun TargetConnectionsManager.deliverPackageInfo(onPackageInfo: (List<TargetPackageInfo>) -> Unit, list: List<TargetPackageInfo>) {
    onPackageInfo(list)
}
