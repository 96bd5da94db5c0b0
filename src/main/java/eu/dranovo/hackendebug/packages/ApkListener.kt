/*
 * Callback the adapter calls with an item after its selection is toggled.
 */
package eu.dranovo.hackendebug.packages

interface ApkListener {
    fun onAction(info: ApkListItem)
}
