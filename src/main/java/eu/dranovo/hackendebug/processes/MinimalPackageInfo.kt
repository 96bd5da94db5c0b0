/*
 * Turns shell output that lists package names into TargetPackageInfo entries, tagging each with
 * the marker section it appeared under.
 */
package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal fun parseMinimalPackageInfo(result: ProcessShellResult): List<TargetPackageInfo> {
    // Marker lines switch between the system and user package sections of the output
    var systemSection = false
    // Lines before any marker count as user packages. Duplicate names keep only their first
    // occurrence, so a name listed in both sections keeps the flag of the first section.
    return result.output.lineSequence()
        .mapNotNull { line ->
            val trimmed = line.trim()
            when (trimmed) {
                "__BJ_SYSTEM_PACKAGES__" -> systemSection = true
                "__BJ_USER_PACKAGES__" -> systemSection = false
                else -> {
                    // Only lines that start with "package:" and have a non-blank name after it
                    // count, so "package:com.x" gives "com.x" and a bare "package:" is dropped.
                    val packageName = trimmed
                        .removePrefix("package:")
                        .takeIf { trimmed.startsWith("package:") && it.isNotBlank() }
                    if (packageName != null) {
                        return@mapNotNull TargetPackageInfo(
                            packageName,
                            "",
                            true,
                            systemSection
                        )
                    }
                }
            }
            // Marker lines and other unmatched lines yield null, so mapNotNull skips them.
            null
        }
        .distinctBy { it.packageName }
        .toList()
}
