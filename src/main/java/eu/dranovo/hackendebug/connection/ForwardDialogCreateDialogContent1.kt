/*
 * Renders the body of a dialog where the user picks the forward or the reverse radio option, fills
 * in two text fields, and uses buttons that ForwardDialog draws. Data moves one way. Field text,
 * the loading flag and the results are read from ForwardReverseState, and every edit or click is
 * sent back out through the constructor callbacks, so the owner must update that state before the
 * fields show new text. The only local state is the radio selection, stored as the chosen label
 * text, which also decides the field labels. A progress indicator and two result dialogs are drawn
 * over the form inside one centered Box.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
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
 * Holds the state and callbacks that Content reads on each recomposition. It keeps no mutable
 * fields of its own, so what is shown depends on the ForwardReverseState instance passed in at
 * construction.
 */
class ForwardDialogCreateDialogContent1(
    private val forwardReverseState: ForwardReverseState,
    private val dialog: ForwardDialog,
    private val onFinishedReadingResult: () -> Unit,
    private val dirty: Int,
    private val onForwardSelected: (Boolean) -> Unit,
    private val onLocalRemoteSecondArgChanged: (String) -> Unit,
    private val onLocalRemoteFirstArgChanged: (String) -> Unit,
    private val onForwardReverse: (Context, AndroidDevice) -> Unit,
    private val onListForwardReverse: (Context, AndroidDevice) -> Unit,
    private val onRemoveForwardReverse: (Context, AndroidDevice) -> Unit
) {
    /**
     * The opt-in covers the experimental Compose UI API used below, such as
     * LocalSoftwareKeyboardController.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun Content() {
        // Content is centered in the Box, so the progress indicator and result dialogs drawn after
        // the Column sit on top of the form's center.
        Box(contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.adb_forward_dialog_title),
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 4.dp,
                        end = 0.dp,
                        bottom = 8.dp
                    ),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold
                )

                // Both labels are resolved here because they serve two roles: they are the radio
                // options, and they are the values compared against the saved selection.
                val localRemoteLabel = stringResource(id = R.string.adb_forward_radio)
                val remoteLocalLabel = stringResource(id = R.string.adb_reverse_radio)

                // The selection survives recomposition and saved-state restore. It starts on the
                // forward label, so a fresh dialog shows the forward field labels.
                val selectedText = rememberSaveable { mutableStateOf(localRemoteLabel) }
                // Both requesters are remembered, so the same instance stays attached to its field
                // across recompositions.
                val textFieldLocalFocusRequester = remember { FocusRequester() }
                val textFieldRemoteFocusRequester = remember { FocusRequester() }

                val currentKeyboardController = LocalSoftwareKeyboardController.current
                // The key is a remembered FocusRequester that never changes, so this effect starts
                // once when the dialog enters composition and is not restarted on later
                // recompositions.
                LaunchedEffect(key1 = textFieldLocalFocusRequester) {
                    FocusRequestEffect(
                        textFieldLocalFocusRequester,
                        currentKeyboardController
                    )
                }

                // The handler is rebuilt only when the selection holder, the onForwardSelected
                // callback or the forward label changes. Otherwise the radio group gets the same
                // instance on every recomposition.
                dialog.forwardReverseRadio(
                    optionsList = listOf(localRemoteLabel, remoteLocalLabel),
                    selectedText = selectedText.value,
                    onTextSelected = remember(
                        selectedText, onForwardSelected, localRemoteLabel
                    ) {
                        OnRadioSelected(
                            selectedText,
                            onForwardSelected,
                            localRemoteLabel
                        )
                    }
                )

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This field shows forwardReverseState.localRemoteFirstArg and hands each edit
                    // to the callback, so the text only changes once the owner writes it back into
                    // the state.
                    OutlinedTextField(
                        value = forwardReverseState.localRemoteFirstArg,
                        onValueChange = remember(onLocalRemoteFirstArgChanged) {
                            OnFirstArgChanged(
                                onLocalRemoteFirstArgChanged
                            )
                        },
                        modifier = Modifier
                            .focusRequester(textFieldLocalFocusRequester)
                            .focusable(enabled = true)
                            .clickable(
                                onClick = remember(
                                    textFieldLocalFocusRequester,
                                    currentKeyboardController
                                ) {
                                    FocusOnClick(
                                        textFieldLocalFocusRequester,
                                        currentKeyboardController
                                    )
                                }
                            ),
                        label = {
                            if (selectedText.value == localRemoteLabel) {
                                Text(text = stringResource(id = R.string.adb_forward_dialog_label_local_port))
                            } else {
                                Text(text = stringResource(id = R.string.adb_forward_dialog_label_abstract_path))
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = remember(currentKeyboardController) {
                                HideKeyboardOnDone(
                                    currentKeyboardController
                                )
                            }
                        ),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor =
                            colorResource(R.color.bgDarkBlue)
                        )
                    )
                }
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The second field takes its value the same way from localRemoteSecondArg. Its
                    // focusRequester is attached, but nothing in this function requests focus on
                    // it.
                    OutlinedTextField(
                        value = forwardReverseState.localRemoteSecondArg,
                        onValueChange = remember(onLocalRemoteSecondArgChanged) {
                            OnSecondArgChanged(onLocalRemoteSecondArgChanged)
                        },
                        modifier = Modifier
                            .focusRequester(textFieldRemoteFocusRequester)
                            .focusable(enabled = true)
                        ,
                        label = {
                            if (selectedText.value == localRemoteLabel) {
                                Text(text = stringResource(id = R.string.adb_forward_dialog_label_remote_path))
                            } else {
                                Text(text = stringResource(id = R.string.adb_forward_dialog_label_remote_port))
                            }
                        }
                    )
                }

                // areFieldsSet is true exactly when the forward label is selected, not when the
                // text fields hold values.
                dialog.createButtons(
                    areFieldsSet = selectedText.value == localRemoteLabel,
                    onFieldsChanged = remember(
                        onLocalRemoteSecondArgChanged,
                        onLocalRemoteFirstArgChanged,
                    ) {
                        OnFieldsChanged(
                            onLocalRemoteSecondArgChanged,
                            onLocalRemoteFirstArgChanged,

                        )
                    },
                    onForwardClicked = OnForwardClick(
                        onForwardReverse,
                        dialog,
                        selectedText,
                        localRemoteLabel
                    ),
                    onListClicked = OnListClick(
                        onListForwardReverse,
                        dialog
                    ),
                    onRemoveLocationSelected = OnRemoveClick(
                        onRemoveForwardReverse,
                        dialog,
                        selectedText,
                        localRemoteLabel
                    )
                )
            }
            // The spinner appears only while the state reports loading. The form stays composed
            // underneath.
            if (forwardReverseState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag(stringResource(R.string.tag_forward_progress)),
                    color = colorResource(id = R.color.bgSelectedBlue)
                )
            }

            // The prefix comes from forwardReverseState.forwardSelected, not from the local radio
            // selection. For example, true gives the titles "forward socket connections" and
            // "forward result".
            val prefix = if (forwardReverseState.forwardSelected) "forward" else "reverse"

            // Two resultDialog calls share the title prefix and the onFinishedReadingResult
            // callback, each behind its own remembered dismiss wrapper. The first is passed
            // forwardReverseState.listResult.
            dialog.resultDialog(
                forwardReverseState.listResult,
                prefix + " socket connections",
                remember(onFinishedReadingResult) { OnResultListDismissed(onFinishedReadingResult) })

            // The second is passed forwardReverseState.forwardReverseResult.
            dialog.resultDialog(
                forwardReverseState.forwardReverseResult,
                prefix + " result",
                remember(onFinishedReadingResult) { OnResultDismissed(onFinishedReadingResult) })
        }
    }
}
