/*
 * Builds a Compose screen that shows command output lines above an input row for typing shell
 * commands. createAdbShell puts createBody inside a Scaffold with a fixed title bar. The caller
 * owns the result list and receives each submitted command through onCommandEnter. The screen
 * itself neither runs commands nor adds to the list, so new output appears only when the caller
 * recomposes with a new list.
 */
package eu.dranovo.hackendebug.adb

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Scaffold
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import eu.dranovo.hackendebug.R

internal const val TAG = "AdbShellUi"

@Composable
fun createAdbShell(resultList: List<String>, onCommandEnter: (String) -> Unit) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("ADB Shell") })
            },
            content = {
                createBody(resultList, onCommandEnter)
            }
        )
}

@Composable
fun createBody(resultList: List<String>, onCommandEnter: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Magenta),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
        ){


        val listState = rememberLazyListState()

        // The weight makes the list take all height the input row leaves free, which keeps the row
        // pinned at the bottom of the column.
        LazyColumn(Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
            .background(Color.Blue),
        state = listState) {
            // Items are read by index with no key, so each row is tied to its position in
            // resultList.
            items(resultList.size) {
                i ->  Text(text = "${resultList[i]}" ,  Modifier.background(
                Color.Green
            ) )
            }
        }

        Row(Modifier
            .fillMaxWidth()
            .wrapContentHeight(Alignment.Bottom)
            .background(Color.Red),  horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom)
        {
            TextButton(onClick = { }) {

            }

            // rememberSaveable keeps the typed text across configuration changes. The text is not
            // cleared after a submit, so the field keeps the last command.
            var name by rememberSaveable{ mutableStateOf("") }

            OutlinedTextField(value = name, onValueChange = {name = it;Log.d(TAG, "changed to ${it}")  }, modifier = Modifier.weight(1f, fill = false).testTag(stringResource(R.string.tag_adb_command_input)), label = { Text("Command") })
            // The field's text is sent exactly as typed, even if it is empty, and repeated taps
            // send the same command again.
            TextButton(onClick = { Log.d(TAG, "onClick in TextButton"); onCommandEnter(name) }, modifier = Modifier.testTag(stringResource(R.string.tag_adb_command_enter))) {

            }
        }

    }

}

@Composable
fun previewShell() {
    // This yields "cmd 1" through "cmd 10" as sample output lines.
    val list = (1..10).map { idx -> "cmd ${idx}"}

    createAdbShell(list, {  cmd -> Log.d(TAG, "entered command: ${cmd}" ) })
}
