package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.TargetPackageInfo

/**
 * Sort packages by their label, falling back to the package name for blank labels
 */
class PackageLabelComparator : Comparator<TargetPackageInfo> {
    override fun compare(o1: TargetPackageInfo, o2: TargetPackageInfo): Int {
        // A blank label sorts under its package name; string order is case-sensitive, so "Z" comes
        // before "a".
        return compareValues(
            o1.label.ifBlank { o1.packageName },
            o2.label.ifBlank { o2.packageName })
    }

}
