/*
 * Shows a title-less dialog fragment whose body is a Compose UI for setting up adb port forward or
 * reverse mappings, listing them and removing them. onCreateDialog inflates a view binding into a
 * plain Dialog, and initViews puts Compose content in it. That content observes the
 * forwardReverseState LiveData of a ForwardReverseModel and hands model callbacks to
 * ForwardDialogContent. createDialogContent lays out a mode radio group, two text fields, action
 * buttons and a result AlertDialog. A dismissed flag is saved with instance state and reset in
 * onDismiss, and show checks it so a second call while the dialog is open does nothing.
 */
package eu.dranovo.hackendebug.connection

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.DialogComposableBinding
import eu.dranovo.hackendebug.utils.logException

/**
 * Configures ADB forward and reverse.
 * resultDialog - dialog with result text.
 */
class ForwardDialog: DialogFragment() {

    companion object {
        const val KEY_FORWARD_REQUEST = "key.forward.request"
        const val KEY_FORWARD_REVERSE_COMMAND = "key.forward.reverse.command"
        // Targets of createDialogContent's buttons; null lets adb pick the only device.
        val FORWARD_DEVICE_BT: AndroidDevice? = null
        val FORWARD_DEVICE_PC: AndroidDevice? = null
    }

    /**
     * viewModels scopes the model to this fragment, so it outlives configuration changes. The
     * factory builds it over a ForwardReverseRepository backed by a LocalAdbCommandProcessor.
     */
    internal val forwardReverseModel by viewModels<ForwardReverseModel>(factoryProducer = {
        ForwardReverseModelFactory(ForwardReverseRepository(LocalAdbCommandProcessor()))
    })

    private var _binding: DialogComposableBinding? = null
    /**
     * Throws if read before onCreateDialog assigns _binding, so initViews must run only after
     * inflation.
     */
    private val binding get() = _binding!!

    /**
     * Starts true so the first call to show goes ahead; show sets it false and onDismiss sets it
     * back.
     */
    private var dismissed = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        // After recreation this restores the flag written in onSaveInstanceState, so a dialog that
        // was open stays marked as showing and show still ignores extra calls.
        savedInstanceState?.let { bundle ->
            dismissed = bundle.getBoolean("dismissed")
        }

        _binding = DialogComposableBinding.inflate(layoutInflater)

        // hide top title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        // Runs after setContentView because it reads binding.composeViewAbout, which exists only
        // once the binding is inflated.
        initViews()

        return dialog
    }

    private fun initViews() {
        binding.composeViewAbout.apply {
            // Dispose of the Composition when the view's LifecycleOwner is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // observeAsState turns the LiveData into Compose state, so every new value the
                // model posts recomposes the content.
                val result = forwardReverseModel.forwardReverseState.observeAsState()
                // ForwardDialogContent takes the current state, this fragment and one lambda per
                // model action, and the value it returns is invoked at once as the composable
                // body.
                ForwardDialogContent(
                    result.value!!,
                    this@ForwardDialog,
                    { forwardReverseModel.onFinishedReadingResult() },
                    { forwardReverseModel.onForwardSelected(it) },
                    { forwardReverseModel.onLocalRemoteSecondArgChanged(it) },
                    { forwardReverseModel.onLocalRemoteFirstArgChanged(it) },
                    { context, device ->
                        forwardReverseModel.forwardReverse(context, device)
                    },
                    { context, device ->
                        forwardReverseModel.listForwardReverse(context, device)
                    },
                    { context, device ->
                        forwardReverseModel.removeForwardReverse(context, device)
                    },
                )()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreateDialog reads back.
        outState.putBoolean("dismissed", dismissed)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissed = true
    }

    @ExperimentalMaterialApi
    @Composable
    fun createDialogContent(forwardReverseState: ForwardReverseState, onForwardSelected: (Boolean) -> Unit,
                            onLocalRemoteFirstArgChanged: (String) -> Unit,
                            onLocalRemoteSecondArgChanged: (String) -> Unit, onForwardReverse: (Context, AndroidDevice?) -> Unit,
                            onListForwardReverse: (Context, AndroidDevice?) -> Unit, onRemoveForwardReverse: (Context, AndroidDevice?) ->Unit,
                            onFinishedReadingResult: () -> Unit) {
        MaterialTheme {
            val context = LocalContext.current

            // Called on every recomposition and shows a dialog only while the result string is
            // non-empty, so the view stays on screen as long as the state holds a result.
            resultDialog(forwardReverseState.result, "Request result", onFinishedReadingResult)

            Box {
                Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {

                    // A comparison with true treats both false and null as unauthorized, which
                    // shows the unauthorized text in place of the mode radio group.
                    if (forwardReverseState.authorized == true) {
                        // forwardReverse false maps to "forward" and true to "reverse", and
                        // choosing "reverse" sends true back through onForwardSelected.
                        forwardReverseRadio(options = listOf("forward", "reverse"), selected = if (!forwardReverseState.forwardReverse) "forward" else "reverse") { selection ->
                            onForwardSelected(selection == "reverse")
                        }
                    } else {
                        Text(stringResource(R.string.host_unauthorized))
                    }

                    Row {
                        // The labels swap with the mode: in reverse the first field is tagged as
                        // the device side and the second as the local side, and in forward it is
                        // the other way round. A null name is shown as an empty field.
                        editableText(
                            forwardReverseState.authorized,
                            forwardReverseState.nameLocal ?: "",
                            stringResource(if (forwardReverseState.forwardReverse) R.string.tag_device_side else R.string.tag_local_side)
                        ) { text ->
                            onLocalRemoteFirstArgChanged(text)
                        }

                        editableText(
                            forwardReverseState.authorized,
                            forwardReverseState.nameRemote ?: "",
                            stringResource(if (forwardReverseState.forwardReverse) R.string.tag_local_side else R.string.tag_device_side)
                        ) { text ->
                            onLocalRemoteSecondArgChanged(text)
                        }
                    }

                    // Only the Bluetooth button passes FORWARD_DEVICE_BT. Both constants are null,
                    // though, so all four buttons currently send the same device argument.
                    createButtons(forwardReverseState.bluetoothForwardingAvailable,
                        { onForwardReverse(context, FORWARD_DEVICE_BT) },
                        { onForwardReverse(context, FORWARD_DEVICE_PC) },
                        { onListForwardReverse(context, FORWARD_DEVICE_PC) },
                        { onRemoveForwardReverse(context, FORWARD_DEVICE_PC) })
                }
            }
        }
    }

    @ExperimentalMaterialApi
    @Composable
    @Preview
    fun createDialogPreview() {
        // A non-empty result makes the preview render the result AlertDialog over the layout.
        val forwardReverseState = ForwardReverseState().copy(result = "some result",
            showResultDialog = true)
        createDialogContent(forwardReverseState,
                { }, {}, {}, { _, _ -> }, { _, _ -> }, { _, _ ->
            }, {})
    }

    @Composable
    fun createButtons(bluetoothEnabled: Boolean, onBluetoothClicked: () -> Unit,
                      onForwardReverseClicked: () -> Unit,
                      onListForwardReverseClicked: () -> Unit,
                      onRemoveForwardReverseClicked: () -> Unit) {
        // The buttons sit at the end of a full-width row, in order: remove, Bluetooth, list, then
        // the exec text button.
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            IconButton(onClick = { onRemoveForwardReverseClicked() },
            modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() },
            indication = ripple(), onClick = {
                    onRemoveForwardReverseClicked()
                }).testTag(stringResource(R.string.tag_remove_forward_reverse))) {
                removeIconContent()
            }
            // bluetoothEnabled turns off both the IconButton and its clickable modifier, and it
            // also picks the icon drawn inside.
            IconButton(onClick = { onBluetoothClicked() }, modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() },
            indication = ripple(), enabled = bluetoothEnabled, onClick = {
                    onBluetoothClicked()
                }).testTag(stringResource(R.string.tag_but_bluetooth_forward)),
                enabled = bluetoothEnabled) {
                bluetoothIconContent(bluetoothEnabled)
            }
            IconButton(onClick = { onListForwardReverseClicked() }, modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() },
                indication = ripple(), onClick = {
                })) {
                listIconContent()
            }
            // The test tag comes from a string resource, so UI tests find the button by the same
            // text. The colours give a transparent background with blue content.
            TextButton(onClick = { onForwardReverseClicked() }, modifier = Modifier.testTag(stringResource(R.string.tag_forward_reverse_exec_button))
                .padding(top = 8.dp, bottom = 6.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = {
                    }),
                    colors = ButtonDefaults.textButtonColors(backgroundColor = Color.Transparent, contentColor = colorResource(R.color.bgSelectedBlue))) {
                execButtonContent(bluetoothEnabled)
            }
        }
    }


    @Composable
    fun forwardReverseRadio(
        options: List<String>,
        selected: String,
        onSelectionChange: (forwardReverse: String) -> Unit
    ) {
            // selectableGroup marks the rows as one radio group for accessibility services.
            Row(Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                for (option in options) {
                    // Each option row gets its own test tag so UI tests can click forward or
                    // reverse directly.
                    val rowTag = if (option == "reverse") "tstxy_radio" else "xy_forward"
                    // The whole row is selectable with the RadioButton role, which makes the label
                    // part of the touch target and reports the row as a radio button.
                    Row(modifier = Modifier
                        .selectable(
                            selected = (option == selected),
                            onClick = {
                                onSelectionChange(option)
                            },
                            role = Role.RadioButton
                        )
                        .testTag(rowTag)
                        .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // onClick is null so the button takes no clicks of its own; a tap on it
                        // reaches the enclosing selectable row.
                        RadioButton(
                            selected = (option == selected),
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = colorResource(R.color.bgSelectedBlue))
                        )
                        Text(
                            text = option,
                            style = MaterialTheme.typography.body1.merge(),
                            modifier = Modifier.padding(start = 16.dp)
                        )
                    }
                }
            }
        }

    fun show(fragmentManager: FragmentManager) {
        try {
            // Returns early while the dialog is marked as showing. Setting the flag before the
            // transaction makes a second call ignored even before the first commit runs.
            if (!dismissed) return
            dismissed = false
            val mFragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // The tag is the class name, so this finds any earlier instance added by show and
            // removes it in the same transaction before this one is added.
            val prevFragment: Fragment? = fragmentManager.findFragmentByTag(javaClass.name)
            if (prevFragment != null) {
                mFragmentTransaction.remove(prevFragment)
            }
            mFragmentTransaction.add(this, javaClass.name)
            mFragmentTransaction.commit()
        } catch (e: Exception) {
            // Any exception from building or committing the transaction is logged here and is not
            // rethrown to the caller.
            e.logException()
        }
    }

    @Composable
    fun resultDialog(content: String, title: String, onClose: () -> Unit) {
        // Visibility depends only on this string. A dismiss request and the confirm button both
        // call onClose, and whatever onClose changes in the state decides whether the dialog stays
        // shown.
        if (content.isNotEmpty()) {
            AlertDialog(
                    onDismissRequest = {
                        onClose()
                    },
                    confirmButton = {
                        resultDialogConfirmButton(onClose)
                    },
                    text = {
                        resultDialogText(content)
                    },
                    title = {
                        resultDialogTitle(title)
                    }
            )
        }
    }
}
