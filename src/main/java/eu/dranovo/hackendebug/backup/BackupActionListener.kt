package eu.dranovo.hackendebug.backup

import java.io.File

/** What a row of the backup list does for its backup file (restore, share, remove, open). */
fun interface BackupActionListener {
    fun onAction(backupFile: File)
}
