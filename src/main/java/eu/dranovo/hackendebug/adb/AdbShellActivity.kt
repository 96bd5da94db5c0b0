/*
 * Shows the shell screen, giving it the view model's output lines and a callback that passes each
 * entered command on.
 */
package eu.dranovo.hackendebug.adb

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.remember

class AdbShellActivity : ComponentActivity() {

    val model by viewModels<AdbShellViewModel> { AdbShellViewModelFactory(AdbShellRepository()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember, keyed on the activity, keeps one lambda instance across recompositions
            // instead of building a new one each time.
            createAdbShell(model.adbShellState.resultLines,  remember(this) { { p: String -> model.onEnterCommand(p) } })
        }
    }
}
