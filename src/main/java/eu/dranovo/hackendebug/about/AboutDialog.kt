/*
 * Shows a simple about dialog, with a version line and a close button rendered with Compose inside
 * a plain platform Dialog. onCreateDialog restores the dismissed flag, inflates the view binding,
 * sets it as the dialog content and then calls init to fill in the Compose content; onDestroyView
 * clears the binding again. show is the entry point: it checks and clears the dismissed flag to
 * ignore repeated calls, then replaces any fragment already registered under this class's name in
 * one transaction. The flag is saved in onSaveInstanceState so the guard survives recreation.
 */
package eu.dranovo.hackendebug.about

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.DialogComposableBinding
import eu.dranovo.hackendebug.utils.logException

class AboutDialog : DialogFragment() {

    companion object {
        private const val TAG = "AboutDialog"
    }

    /**
     * Backing field for binding, non-null only between onCreateDialog and onDestroyView.
     */
    private var _binding: DialogComposableBinding? = null

    /**
     * Guard for show: true lets the next show call proceed, show sets it to false, and it is saved
     * and restored with the instance state.
     */
    private var dismissed: Boolean = true

    /**
     * Throws if read outside that window, so init must run after inflation in onCreateDialog.
     */
    private val binding get() = _binding!!

    private fun init(view: View, dialog: Dialog) {
        binding.composeViewAbout.apply {
            // Dispose the Composition when viewLifecycleOwner is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            // Compose content: a centered column holding the about text and an outlined button
            // whose onClick dismisses this fragment.
            setContent {
                MaterialTheme {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Text(
                            text = aboutText,
                            modifier = Modifier.padding(8.dp),
                            fontSize = 18.sp
                        )

                        val interactionSource = remember { MutableInteractionSource() }
                        OutlinedButton(onClick = { dismiss() },
                            modifier = Modifier
                                .padding(top = 20.dp, bottom = 16.dp)
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = ripple()) {

                                },
                            colors = ButtonDefaults.outlinedButtonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = colorResource(id = R.color.bgSelectedBlue)
                            )
                        ) {
                            // The button label uses the OpenType features c2sc and smcp, so both
                            // upper and lower case letters render as small capitals.
                            Text(
                                stringResource(R.string.but_close),
                                fontSize = 18.sp,
                                style = MaterialTheme.typography.button.copy(
                                    fontFeatureSettings = "c2sc, smcp"
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a fixed literal string that is shown as the dialog body.
     */
    private val aboutText: String get() {
        return "Bugjaeger 10.2-full (310)"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the hosting activity as context; requireActivity throws if the fragment is not
        // attached.
        val dialog = Dialog(requireActivity())
        // On recreation, restores the guard from the key written in onSaveInstanceState;
        // getBoolean yields false if the key is absent.
        savedInstanceState?.let {
            dismissed = it.getBoolean("dismissed")
        }

        _binding = DialogComposableBinding.inflate(layoutInflater)

        val rootView = binding.root
        // The title feature must be requested before setContentView, which is why this line comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rootView)

        init(rootView, dialog)

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
        // Drops the binding so the view hierarchy is not held after the view is destroyed.
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("dismissed", dismissed)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            // Example: after two quick calls, the first has set dismissed to false and added the
            // fragment, while the second returns here without opening a transaction.
            if (!dismissed) return
            dismissed = false

            with(fragmentManager.beginTransaction()) {
                // The tag is the fully qualified class name, so an earlier instance of this dialog
                // is found and removed in the same transaction before the new one is added.
                val prev: Fragment? = fragmentManager.findFragmentByTag(this@AboutDialog.javaClass.name)
                prev?.let {
                    remove(it)
                }
                add(this@AboutDialog, this@AboutDialog.javaClass.name)
                // commit schedules the transaction to run later; it throws if called after the
                // state has been saved, and the catch then logs that.
                commit()
            }

        } catch (ex: Exception) {
            logException(ex)
        }
    }

}
