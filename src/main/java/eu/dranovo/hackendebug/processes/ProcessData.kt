/*
 * Holds one process-listing row with optional app metadata; displayName shows the label, or the
 * name when the label is blank.
 */
package eu.dranovo.hackendebug.processes

data class ProcessData(
    val user : String,
    val pid : Int,
    val ppid : Int,
    val vszKb : Long,
    val rssKb : Long,
    val state : String,
    val name : String,
    val label : String = "",
    val packageName : String? = null,
    val isSystemApp : Boolean = false
) {
    val displayName : String
        get() = if (label.isBlank()) name else label
}
