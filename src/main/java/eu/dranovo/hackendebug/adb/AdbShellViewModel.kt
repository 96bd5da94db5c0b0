/*
 * Holds the shell screen's Compose state and adds each entered command to the output lines by
 * publishing a new state object.
 */
package eu.dranovo.hackendebug.adb

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class AdbShellViewModel(
    repository: AdbShellRepository
): ViewModel() {

    var adbShellState by mutableStateOf(AdbShellState(mutableListOf(), false))
        private set

    fun onEnterCommand(command: String) {
        Log.d(TAG, "onEnterCommand in ViewModel: command")

        // A fresh list leaves the old state's list untouched, so the new state compares unequal to
        // the old one and Compose recomposes.
        val newList = mutableListOf(*adbShellState.resultLines.toTypedArray())
        newList.add(command)

        adbShellState = AdbShellState(newList, false)
    }
}
