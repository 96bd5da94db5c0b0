/*
 * Hands a package-info list, unchanged, to its callback on the caller's thread.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.TargetPackageInfo

fun deliverPackageInfo(
    onPackageInfo: (MutableList<TargetPackageInfo>) -> Unit,
    list: MutableList<TargetPackageInfo>
) {
    onPackageInfo(list)
}
