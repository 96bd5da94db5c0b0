/*
 * Shows connection targets and remembered wireless endpoints in a full-height bottom sheet,
 * filtered by a search field, and forwards each choice to the shared view model and, when the
 * activity implements ConnectionControlHost, to that activity. onCreateDialog builds the binding,
 * wires the list and actions, and only then observes the view model state. Each state update, and
 * each edit of the search text, goes through render, which hands the state and the current query
 * to the adapter. Discovery runs only between onStart and onStop.
 */
package eu.dranovo.hackendebug.connection

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.DialogConnectionControlBinding

/**
 * Bottom sheet for choosing a connection target and managing remembered wireless connections.
 *
 * State comes from [ConnectionControlViewModel].
 */
class ConnectionControlBottomSheet : BottomSheetDialogFragment() {
    /**
     * Scoped to the hosting activity, so the sheet and the activity share one state and it
     * outlives each sheet instance.
     */
    private val viewModel: ConnectionControlViewModel by activityViewModels()

    private var _binding: DialogConnectionControlBinding? = null
    /**
     * Valid only from onCreateDialog until onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * Status text from the previous render, kept so the list scrolls only when the status changes.
     */
    private var lastStatus: String? = null
    /**
     * Assigned in setupList, which must run before the state observer is registered because render
     * uses it.
     */
    private lateinit var connectionAdapter: ConnectionControlAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(
            requireContext(),
            R.style.ConnectionControlBottomSheetTheme
        )
        // Inflated with the dialog's context so the sheet theme passed above applies to the views.
        _binding = DialogConnectionControlBinding.inflate(LayoutInflater.from(dialog.context))
        dialog.setContentView(binding.root)

        // The sheet view only exists once the dialog is shown, so its behavior is looked up here.
        // With skipCollapsed, the sheet opens expanded and a drag hides it without stopping at a
        // collapsed height.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(eu.dranovo.hackendebug.R.id.design_bottom_sheet)
            if (sheet != null) {
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        setupList()
        bindActions()
        viewModel.state.observe(this) { render(it) }
        return dialog
    }

    override fun onDestroyView() {
        // Detach the adapter before dropping the binding so the list no longer holds onto it.
        binding.listConnections.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        (activity as? ConnectionControlHost)?.refreshConnectionTargets()
        viewModel.startDiscovery()
    }

    override fun onStop() {
        viewModel.stopDiscovery()
        super.onStop()
    }

    private fun setupList() {
        // Picking a target records it in the view model, tells the host and then closes the sheet.
        // dismissAllowingStateLoss still closes the sheet if the activity state was already saved.
        connectionAdapter = ConnectionControlAdapter(
            stringProvider = ::getString,
            onSelectTarget = { device ->
                viewModel.select(device)
                (activity as? ConnectionControlHost)?.selectConnectionTarget(device)
                dismissAllowingStateLoss()
            },
            onTargetActions = { anchor, device -> showTargetActions(anchor, device) },
            onConnectEndpoint = viewModel::retry,
            onEndpointActions = { anchor, endpoint -> showEndpointActions(anchor, endpoint) },
            onClearStatus = viewModel::clearOperationStatus,
        )
        binding.listConnections.adapter = connectionAdapter
    }

    private fun bindActions() {
        binding.toolbarConnection.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh_connections -> (activity as? ConnectionControlHost)
                    ?.refreshConnectionTargets()
                R.id.action_search_connections -> toggleSearch()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        binding.editConnectionSearch.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(text: Editable?) {
                    // Re-renders the latest state with the new query, so filtering happens in the
                    // adapter on every keystroke. An empty state is used if nothing has been
                    // posted yet.
                    render(viewModel.state.value ?: ConnectionControlState())
                }
            }
        )

        binding.butConnectNewWireless.setOnClickListener {
            (activity as? ConnectionControlHost)?.showWirelessConnectionDialog()
            dismissAllowingStateLoss()
        }
    }

    private fun render(state: ConnectionControlState) {
        // A null text becomes an empty query.
        val query = binding.editConnectionSearch.text?.toString().orEmpty()
        connectionAdapter.submit(state, query)
        binding.progressConnection.isVisible = state.refreshing || state.operationInProgress

        val status = state.operationStatus
        // Example: statuses "A", then "A" again, scroll only once. A null or blank status resets
        // lastStatus, so a later "A" scrolls again.
        if (!status.isNullOrBlank() && status != lastStatus) {
            // Scroll to the status row once the list has been updated
            binding.listConnections.post {
                // Read inside post, after submit has been applied, so the position matches the new
                // list.
                val statusPosition = connectionAdapter.statusPosition
                if (statusPosition != RecyclerView.NO_POSITION) {
                    binding.listConnections.smoothScrollToPosition(statusPosition)
                }
            }
        }
        lastStatus = status
    }

    @SuppressLint("RestrictedApi")
    private fun showEndpointActions(anchor: View, endpoint: RememberedConnection) {
        val popup = PopupMenu(anchor.context, anchor)
        // The menu has a single item, so the click listener below does not check the item id.
        popup.menu.add(Menu.NONE, ACTION_FORGET, Menu.NONE, R.string.action_forget)
            .setIcon(R.drawable.ic_clear_black_24dp)
        popup.setForceShowIcon(true)
        popup.setOnMenuItemClickListener {
            viewModel.forget(endpoint)
            true
        }
        popup.show()
    }

    @SuppressLint("RestrictedApi")
    private fun showTargetActions(anchor: View, device: AndroidDevice) {
        // For a device with a wireless endpoint in state "offline", retry and disconnect are shown
        // and enable-wireless is hidden. Without an endpoint, only diagnose and, for a
        // non-fastboot device in state "device", enable-wireless can appear.
        val endpoint = ConnectionControlViewModel.wirelessEndpoint(device)
        val popup = PopupMenu(anchor.context, anchor)
        popup.menuInflater.inflate(R.menu.connection_target_actions, popup.menu)
        popup.setForceShowIcon(true)
        popup.menu.findItem(R.id.action_retry_target).isVisible =
            endpoint != null && device.stateStr != "device"
        popup.menu.findItem(R.id.action_disconnect_target).isVisible = endpoint != null
        popup.menu.findItem(R.id.action_enable_wireless_target).isVisible =
            !device.isFastboot && device.stateStr == "device"
        tintMenuIcons(popup.menu, anchor.context)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_diagnose_target -> viewModel.diagnose(device)
                R.id.action_enable_wireless_target -> viewModel.enableWirelessAdb(device)
                // The endpoint was captured when the menu was built, and retry is skipped if it is
                // null.
                R.id.action_retry_target -> endpoint?.let { viewModel.retry(device, it) }
                R.id.action_disconnect_target -> viewModel.disconnect(device)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    private fun toggleSearch() {
        // Toggles based on current visibility. Showing the field focuses it and posts the keyboard
        // request so it runs after the field is laid out.
        val searchVisible = binding.layoutConnectionSearch.isVisible
        binding.layoutConnectionSearch.isVisible = !searchVisible
        if (!searchVisible) {
            binding.editConnectionSearch.requestFocus()
            binding.editConnectionSearch.post {
                ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                    ?.showSoftInput(binding.editConnectionSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // Clearing the text fires afterTextChanged, which re-renders with an empty query and
            // restores the full list.
            binding.editConnectionSearch.text?.clear()
            ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(binding.root.windowToken, 0)
        }
    }

    private fun tintMenuIcons(menu: Menu, context: Context) {
        val color = ContextCompat.getColor(context, R.color.bgSelectedBlue)
        for (index in 0 until menu.size()) {
            menu.getItem(index).icon?.let { icon ->
                val tinted = DrawableCompat.wrap(icon.mutate())
                DrawableCompat.setTint(tinted, color)
                menu.getItem(index).icon = tinted
            }
        }
    }

    companion object {
        const val TAG = "ConnectionControl"
        /**
         * Item id of the only entry in the endpoint popup.
         */
        private const val ACTION_FORGET = 1

        /**
         * Returns a new sheet with no arguments.
         */
        fun create(): ConnectionControlBottomSheet = ConnectionControlBottomSheet()
    }
}
