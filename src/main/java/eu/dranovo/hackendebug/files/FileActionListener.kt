package eu.dranovo.hackendebug.files

/**
 * Receives the file of a row whose button, menu item or row itself was tapped in the Files tab.
 */
fun interface FileActionListener {
    fun onFileAction(file: FileInfo)
}
