/*
 * Dialog that shows one process's details from a ProcessViewModel shared with the parent fragment.
 * While the view is at least STARTED it collects detailState and renders a title, an overview line
 * and four sections: memory, threads, open files and sockets. Each section has a raw/summary
 * toggle kept in a fragment field. A button click flips that flag and re-renders from the view
 * model's current value. A dismiss that is not part of a configuration change clears the details
 * in the view model.
 */
package eu.dranovo.hackendebug.processes

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import eu.dranovo.hackendebug.R
import kotlinx.coroutines.launch

class ProcessDetailDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "ProcessDetailDialog"
    }

    private lateinit var viewModel: ProcessViewModel
    /**
     * These toggles live only in this instance and are not written to the Bundle, so a recreated
     * dialog starts every section in summary view.
     */
    private var showRawMemory = false
    private var showRawThreads = false
    private var showRawFiles = false
    private var showRawSockets = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.process_detail_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Sizes the window to a share of the screen, e.g. 1080x2400 pixels gives 1015x2160. This
        // is done here because the dialog window exists by this point.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.94f).toInt(),
            (resources.displayMetrics.heightPixels * 0.90f).toInt()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the parent fragment, so the dialog must be added through
        // that fragment's child fragment manager. Otherwise requireParentFragment throws.
        viewModel = ViewModelProvider(requireParentFragment()).get(ProcessViewModel::class.java)
        view.findViewById<Button>(R.id.but_process_detail_close).setOnClickListener {
            dismiss()
        }
        view.findViewById<Button>(R.id.but_memory_raw).setOnClickListener {
            showRawMemory = !showRawMemory
            // Toggling emits no new state, so the section is redrawn from the current value. A
            // null value is ignored by render.
            render(viewModel.detailState.value)
        }
        view.findViewById<Button>(R.id.but_threads_raw).setOnClickListener {
            showRawThreads = !showRawThreads
            render(viewModel.detailState.value)
        }
        view.findViewById<Button>(R.id.but_files_raw).setOnClickListener {
            showRawFiles = !showRawFiles
            render(viewModel.detailState.value)
        }
        view.findViewById<Button>(R.id.but_sockets_raw).setOnClickListener {
            showRawSockets = !showRawSockets
            render(viewModel.detailState.value)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and resumes afterwards, redrawing
            // the latest state on return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.detailState.collect { state ->
                    render(state)
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The view model may be uninitialized if the dialog is dismissed before onViewCreated.
        // Skipping configuration changes keeps the details for the recreated dialog.
        if (this::viewModel.isInitialized && activity?.isChangingConfigurations == false) {
            viewModel.clearDetails()
        }
    }

    private fun render(state: ProcessDetailUiState?) {
        // Calls that arrive after the view is destroyed, or before any state exists, do nothing.
        val root = view ?: return
        if (state == null) return

        root.findViewById<TextView>(R.id.tv_process_detail_title).text = state.process.displayName
        // Argument order must match the placeholders in the overview string resource.
        root.findViewById<TextView>(R.id.tv_process_detail_overview).text = getString(
            R.string.process_detail_overview_value,
            state.process.name,
            state.process.pid,
            state.process.ppid,
            state.process.user,
            stateDescription(state.process.state),
            state.process.rssKb,
            state.process.vszKb
        )

        renderSection(root, state.memory, R.id.tv_memory_content, R.id.but_memory_raw, showRawMemory)
        renderSection(root, state.threads, R.id.tv_threads_content, R.id.but_threads_raw, showRawThreads)
        renderSection(root, state.openFiles, R.id.tv_files_content, R.id.but_files_raw, showRawFiles)
        renderSection(root, state.sockets, R.id.tv_sockets_content, R.id.but_sockets_raw, showRawSockets)
    }

    private fun renderSection(
        root: View,
        section: ProcessDetailSection,
        textId: Int,
        buttonId: Int,
        showRaw: Boolean
    ) {
        val textView = root.findViewById<TextView>(textId)
        val button = root.findViewById<Button>(buttonId)
        // IDLE and LOADING both show the loading text, whatever the toggle says.
        val text = when (section.state) {
            DetailState.IDLE, DetailState.LOADING -> getString(R.string.loading_elipsis)
            DetailState.AVAILABLE -> {
                if (showRaw) {
                    section.rawOutput
                } else {
                    // Blank parts are dropped, so a blank explanation leaves only the summary,
                    // with no trailing separator.
                    listOf(section.summary, section.explanation)
                        .filter { it.isNotBlank() }
                        .joinToString("\n\n")
                }
            }
            DetailState.UNAVAILABLE -> {
                // Without raw mode, an unavailable section shows only its explanation, which is
                // expected to say why.
                if (showRaw) section.rawOutput else section.explanation
            }
        }
        textView.text = text
        // Raw command output is shown in monospace so that its columns line up.
        textView.typeface = if (showRaw) {
            android.graphics.Typeface.MONOSPACE
        } else {
            android.graphics.Typeface.DEFAULT
        }
        // Raw toggle is pointless when there is no raw output or it equals the summary
        button.visibility = if (section.rawOutput.isBlank() || section.rawOutput == section.summary) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The button names the view it switches to, not the one currently shown.
        button.text = getString(if (showRaw) R.string.process_show_summary else R.string.process_show_raw)
    }

    private fun stateDescription(state: String): String {
        // Only the first character decides the label, case-insensitively, e.g. "s" or "S" maps to
        // sleeping. An empty state string yields null and falls to unknown.
        val stateLabel = when (state.firstOrNull()?.uppercaseChar()) {
            'R' -> getString(R.string.process_state_running)
            'S' -> getString(R.string.process_state_sleeping)
            'D' -> getString(R.string.process_state_waiting)
            'T' -> getString(R.string.process_state_stopped)
            'Z' -> getString(R.string.process_state_zombie)
            'I' -> getString(R.string.process_state_idle)
            else -> getString(R.string.process_state_unknown)
        }
        // The full raw state string is passed alongside the label.
        return getString(R.string.process_state_description, stateLabel, state)
    }
}
