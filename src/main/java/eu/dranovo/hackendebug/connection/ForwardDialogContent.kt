/*
 * Renders, with Jetpack Compose, the body of a dialog that sets up, lists and removes adb forward
 * or reverse socket connections. The class reads everything it shows from forwardReverseState and
 * reports every text edit, mode change and button press through its constructor lambdas, so the
 * next composition shows whatever the state then holds. The host dialog supplies the radio group,
 * the buttons, the result dialogs, the Context and the device argument. The forward/reverse choice
 * is the only value kept locally, in saved Compose state.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Every action callback receives the dialog's Context and the device read from the dialog
 * arguments under one key, which is null when the arguments or that key are missing.
 */
class ForwardDialogContent(
    private val forwardReverseState: ForwardReverseState,
    private val dialog: ForwardDialog,
    private val onFinishedReadingResult: () -> Unit,
    private val onForwardSelected: (isForward: Boolean) -> Unit,
    private val onLocalRemoteSecondArgChanged: (String) -> Unit,
    private val onLocalRemoteFirstArgChanged: (String) -> Unit,
    private val onForwardReverse: (
        context: Context,
        androidDevice: AndroidDevice?,
    ) -> Unit,
    private val onListForwardReverse: (
        context: Context,
        androidDevice: AndroidDevice?,
    ) -> Unit,
    private val onRemoveForwardReverse: (
        context: Context,
        androidDevice: AndroidDevice?,
    ) -> Unit,
) {

    /**
     * Builds the whole tree on each composition, so it must be called from a composable scope,
     * since it reads resources, composition locals and remembered state.
     */
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.adb_forward_dialog_title),
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Both labels are resolved once here so that the radio options, the selection and
                // every label choice below compare the same strings.
                val forward = stringResource(R.string.adb_forward_radio)
                val reverse = stringResource(R.string.adb_reverse_radio)

                // The selection holds the localized radio label, not a flag, so every mode check
                // compares against `forward`. It starts on forward, and the forward flag survives
                // recreation through rememberSaveable.
                val selectedForward = rememberSaveable { mutableStateOf(true) }
                // Keyed on both labels so the derived value is rebuilt if the resolved strings
                // change, for example after a locale change. Otherwise it could keep returning an
                // old label that no longer equals forward, and every mode check would read as
                // reverse.
                val selected = remember(forward, reverse) {
                    derivedStateOf { if (selectedForward.value) forward else reverse }
                }
                // Request focus always on the first edit text
                val focusRequester = remember { FocusRequester() }
                val keyboardController = LocalSoftwareKeyboardController.current
                // Keyed on the remembered requester, so this runs once when the content enters
                // composition rather than on every recomposition; it focuses the first field and
                // opens the keyboard.
                LaunchedEffect(focusRequester) {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }

                // The radio gets both labels and the currently selected one; its callback gets the
                // label that was tapped.
                dialog.forwardReverseRadio(
                    listOf(forward, reverse),
                    selected.value,
                ) {
                    // Set 'forward' or 'reverse' button based on selection
                    // State will retain the selection when already shown
                    selectedForward.value = it == forward
                    // Runs after the write above, so the derived selection already reflects the
                    // tapped option: the caller receives true for forward and false for reverse.
                    onForwardSelected(selected.value == forward)
                }

                // Text field for local param
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this field is attached to focusRequester, so initial focus and
                    // tap-to-focus apply to it alone; Done hides the keyboard without moving
                    // focus.
                    OutlinedTextField(
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .focusable()
                            .clickable {
                                // Tapping the field again restores focus and reopens the keyboard,
                                // for instance after Done has hidden it.
                                focusRequester.requestFocus()
                                keyboardController?.show()
                            },
                        value = forwardReverseState.localRemoteFirstArg,
                        onValueChange = {
                            onLocalRemoteFirstArgChanged(it)
                        },
                        label = {
                            Text(
                                text = if (selected.value == forward) {
                                    // In forward mode the first field is labelled local and the
                                    // second remote. Reverse mode swaps both labels, while the
                                    // values stay in the same state fields.
                                    stringResource(R.string.local_param)
                                } else {
                                    stringResource(R.string.remote_param)
                                }
                            )
                        },
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = colorResource(R.color.bgDarkBlue)
                        ),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboardController?.hide()
                            },
                        )
                    )
                }

                // Text field for remote param
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This field has its own FocusRequester, separate from the first field.
                    OutlinedTextField(
                        modifier = Modifier
                            .focusRequester(remember { FocusRequester() })
                            .focusable(),
                        value = forwardReverseState.localRemoteSecondArg,
                        onValueChange = {
                            onLocalRemoteSecondArgChanged(it)
                        },
                        label = {
                            Text(
                                text = if (selected.value == forward) {
                                    // Mirrors the first field's label, so the two fields always
                                    // show opposite roles.
                                    stringResource(R.string.remote_param)
                                } else {
                                    stringResource(R.string.local_param)
                                }
                            )
                        },
                    )
                }

                // Fill the text fields with default values
                val setDefaults = {
                    onLocalRemoteSecondArgChanged("localabstract:/adb-hub")
                    onLocalRemoteFirstArgChanged("tcp:4444")
                }

                // Runs the action first and then shows a toast. The toast text follows the local
                // selection, not the state's forwardSelected flag.
                val forwardClick = {
                    onForwardReverse(
                        dialog.requireContext(),
                        dialog.arguments?.getParcelable("key.android.device")
                    )
                    Toast.makeText(
                        dialog.requireContext(),
                        dialog.requireContext().getString(
                            if (selected.value == forward) R.string.forwarding
                            else R.string.reversing
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Unlike the other two actions, this one shows no toast.
                val showListClick = {
                    onListForwardReverse(
                        dialog.requireContext(),
                        dialog.arguments?.getParcelable("key.android.device")
                    )
                }

                // The toast here is a fixed English sentence built from the local selection rather
                // than from a string resource.
                val removeSocketClick = {
                    onRemoveForwardReverse(
                        dialog.requireContext(),
                        dialog.arguments?.getParcelable("key.android.device")
                    )
                    Toast.makeText(
                        dialog.requireContext(),
                        "Removing ${if (selected.value == forward) "forward" else "reverse"} socket connections",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // List forward reverse and remove socket buttons
                dialog.createButtons(
                    selected.value == forward,
                    setDefaults,
                    forwardClick,
                    showListClick,
                    removeSocketClick
                )

                // Shown only while the state reports a running operation; the test tag lets UI
                // tests find it.
                if (forwardReverseState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.testTag(stringResource(R.string.tag_forward_progress)),
                        color = colorResource(R.color.bgSelectedBlue),
                    )
                }

                // Build dialog
                val forwardOrReverse =
                    if (forwardReverseState.forwardSelected) "forward" else "reverse"

                // Both titles use forwardReverseState.forwardSelected rather than the local
                // selection, so they follow what the state last recorded. Both result dialogs
                // report dismissal through the same onFinishedReadingResult callback.
                dialog.resultDialog(forwardReverseState.listResult, "$forwardOrReverse socket connections") {
                    onFinishedReadingResult()
                }

                // Fed from forwardReverseResult, separately from the listing shown above.
                dialog.resultDialog(forwardReverseState.forwardReverseResult, "$forwardOrReverse result") {
                    onFinishedReadingResult()
                }
            }
        }
    }
}
