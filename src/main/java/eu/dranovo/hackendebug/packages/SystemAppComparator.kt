/*
 * Orders packages by system flag: false sorts before true, so non-system apps come first.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.TargetPackageInfo

/**
 * Sort packages by their system flag
 */
class SystemAppComparator : Comparator<TargetPackageInfo> {
    override fun compare(o1: TargetPackageInfo, o2: TargetPackageInfo): Int {
        return compareValues(
            o1.isSystemApp,
            o2.isSystemApp)
    }

}
