package eu.dranovo.hackendebug.connection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// The slot contents of ForwardDialog's buttons and result dialog; bodies in lambda1-3,
// ForwardDialogButtonIcon and ForwardDialogButtonLabel.

@Composable
internal fun removeIconContent() = lambda1()

@Composable
internal fun bluetoothIconContent(forwardSelected: Boolean) = ForwardDialogButtonIcon(forwardSelected)()

@Composable
internal fun listIconContent() = lambda2()

@Composable
internal fun RowScope.execButtonContent(forwardSelected: Boolean) = ForwardDialogButtonLabel(forwardSelected)(this)

@Composable
internal fun resultDialogConfirmButton(onClose: () -> Unit) = TextButton(onClick = onClose, content = lambda3)

@Composable
internal fun resultDialogText(content: String) = Text(content)

@Composable
internal fun resultDialogTitle(title: String) = Text(title)

/** A field of createDialogContent, editable only while the device is authorized. */
@Composable
internal fun editableText(authorized: Boolean?, value: String, tag: String, onValueChange: (String) -> Unit) =
    OutlinedTextField(value = value, onValueChange = onValueChange, enabled = authorized == true, modifier = Modifier.testTag(tag))
