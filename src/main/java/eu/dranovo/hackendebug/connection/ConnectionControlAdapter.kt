/*
 * Turns a ConnectionControlState and a search query into one flat list of rows and renders them in
 * a single RecyclerView. submit rebuilds the whole list in a fixed order: matching connected
 * targets, then a note for an offline selection or for no connected targets, then the operation
 * status, then recent wireless addresses, then nearby scanned ones. If none of these produce a
 * row, a fallback message is shown. The RecyclerView callbacks map each row to a view type and
 * bind it, and every click is passed out through the constructor lambdas. stringProvider supplies
 * all localized text, and statusPosition records where the status row landed.
 */
package eu.dranovo.hackendebug.connection

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.ConnectionEndpointRowBinding
import eu.dranovo.hackendebug.databinding.ConnectionSectionRowBinding
import eu.dranovo.hackendebug.databinding.ConnectionStatusRowBinding
import eu.dranovo.hackendebug.databinding.ConnectionTargetRowBinding

/**
 * stringProvider resolves string resource ids, so the adapter holds no Context of its own. Each
 * row listener calls one of the other lambdas with that row's device or endpoint.
 */
class ConnectionControlAdapter(
    private val stringProvider: (Int) -> String,
    private val onSelectTarget: (AndroidDevice) -> Unit,
    private val onTargetActions: (View, AndroidDevice) -> Unit,
    private val onConnectEndpoint: (RememberedConnection) -> Unit,
    private val onEndpointActions: (View, RememberedConnection) -> Unit,
    private val onClearStatus: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole on every submit. The count, type and bind callbacks read only this list.
     */
    private var items: List<ConnectionListItem> = emptyList()
    /**
     * Section and Empty rows share TYPE_SECTION, so both use SectionHolder and differ only in text
     * alpha.
     */
    private val TYPE_TARGET = 1
    private val TYPE_STATUS = 2
    private val TYPE_SECTION = 3
    private val TYPE_ENDPOINT = 4

    /**
     * Recomputed at the end of each submit. It holds the Status row's index, or NO_POSITION when
     * that submit added no status.
     */
    var statusPosition: Int = RecyclerView.NO_POSITION
        private set

    fun submit(state: ConnectionControlState, query: String) {
        // Trimmed once, so a query of only spaces counts as blank in every match check and in the
        // when below.
        val normalizedQuery = query.trim()
        // Placeholder entries carrying the no-device text are dropped. Duplicates by deviceKey
        // keep only their first occurrence.
        val connectedTargets = state.connected
            .filter { it.device != "  No device connected!" }
            .distinctBy { ConnectionControlViewModel.deviceKey(it) }
        // The selected target is kept only when it is no longer among the connected targets
        val selected = state.selected
            ?.takeIf {
                it.device != "  No device connected!" &&
                    connectedTargets.none {
                        target -> ConnectionControlViewModel.deviceKey(target) ==
                            ConnectionControlViewModel.deviceKey(it)
                    }
            }
        // Only the target rows are filtered by the query. connectedTargets stays whole, so the
        // endpoint exclusion and the empty check below still see every connected target.
        val matchingConnectedTargets = connectedTargets
            .filter { deviceMatches(it, normalizedQuery) }
        // Holds the wireless endpoint keys of connected targets. Both endpoint sections skip these
        // keys, so an address that is already connected is not offered again.
        val connectedEndpoints = connectedTargets
            .mapNotNull { ConnectionControlViewModel.wirelessEndpoint(it) }
            .map { it.key }
            .toSet()
        val rememberedEndpoints = state.remembered.filterNot { it.key in connectedEndpoints }
            .filter { endpointMatches(it, normalizedQuery) }
        // Built from the full remembered list before any filtering. A scanned endpoint whose key
        // is remembered is therefore hidden even when the query removed it from the recent
        // section.
        val rememberedKeys = state.remembered.map { it.key }.toSet()
        val scannedEndpoints = state.discovered
            .filterNot { it.key in connectedEndpoints || it.key in rememberedKeys }
            .filter { endpointMatches(it, normalizedQuery) }

        val next = mutableListOf<ConnectionListItem>()
        // A target row is marked selected when its deviceKey equals state.selectedKey.
        next.addAll(matchingConnectedTargets.map {
            ConnectionListItem.Target(it, ConnectionControlViewModel.deviceKey(it) == state.selectedKey)
        })
        // Applies only with a blank query. The offline-selection note wins over the no-targets
        // note, so this step adds at most one Empty row.
        when {
            normalizedQuery.isBlank() && selected != null -> next.add(
                ConnectionListItem.Empty(
                    "${ConnectionControlViewModel.deviceTitle(selected)} · " +
                        stringProvider(R.string.selected_target_offline)
                )
            )

            normalizedQuery.isBlank() && connectedTargets.isEmpty() ->
                next.add(ConnectionListItem.Empty(stringProvider(R.string.no_connected_targets)))
        }

        // A null or blank status adds no row.
        state.operationStatus
            ?.takeIf { it.isNotBlank() }
            ?.let { next.add(ConnectionListItem.Status(it)) }

        // Section headers are added only when their list has rows. The Boolean marks remembered
        // endpoints and controls the more button.
        if (rememberedEndpoints.isNotEmpty()) {
            next.add(ConnectionListItem.Section(stringProvider(R.string.recent_wireless_addresses)))
            next.addAll(rememberedEndpoints.map { ConnectionListItem.Endpoint(it, true) })
        }
        if (scannedEndpoints.isNotEmpty()) {
            next.add(ConnectionListItem.Section(stringProvider(R.string.nearby_wireless_targets)))
            next.addAll(scannedEndpoints.map { ConnectionListItem.Endpoint(it, false) })
        }

        // Reached, for example, when a non-blank query matches nothing, because the blank-query
        // notes above are skipped in that case.
        if (next.isEmpty()) {
            next.add(ConnectionListItem.Empty(stringProvider(R.string.no_matching_connections)))
        }
        items = next
        // indexOfFirst returns -1 when there is no Status row, and that value is mapped to
        // NO_POSITION.
        statusPosition = next.indexOfFirst { it is ConnectionListItem.Status }
            .takeIf { it >= 0 } ?: RecyclerView.NO_POSITION
        // A full refresh is used because the list is rebuilt without any diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Must stay in step with onCreateViewHolder and the casts in onBindViewHolder. If they differ,
     * a holder cast fails at bind time.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ConnectionListItem.Target -> TYPE_TARGET
        is ConnectionListItem.Status -> TYPE_STATUS
        is ConnectionListItem.Endpoint -> TYPE_ENDPOINT
        is ConnectionListItem.Section, is ConnectionListItem.Empty -> TYPE_SECTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch covers TYPE_SECTION, which serves both section headers and empty
        // messages.
        return when (viewType) {
            TYPE_TARGET -> TargetHolder(ConnectionTargetRowBinding.inflate(inflater, parent, false))
            TYPE_STATUS -> StatusHolder(ConnectionStatusRowBinding.inflate(inflater, parent, false))
            TYPE_ENDPOINT -> EndpointHolder(ConnectionEndpointRowBinding.inflate(inflater, parent, false))
            else -> SectionHolder(ConnectionSectionRowBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is ConnectionListItem.Target -> (holder as TargetHolder).bind(item)
            is ConnectionListItem.Status -> (holder as StatusHolder).bind(item)
            is ConnectionListItem.Endpoint -> (holder as EndpointHolder).bind(item)
            is ConnectionListItem.Section -> (holder as SectionHolder).bind(item.title, isEmpty = false)
            is ConnectionListItem.Empty -> (holder as SectionHolder).bind(item.message, isEmpty = true)
        }
    }

    private inner class TargetHolder(
        private val binding: ConnectionTargetRowBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ConnectionListItem.Target) = with(binding) {
            val target = item.device
            tvTargetName.text = ConnectionControlViewModel.deviceTitle(target)
            // An unauthorized target gets help text on a new line and up to three summary lines.
            // Other targets are held to one line.
            val unauthorized = target.stateStr == "unauthorized"
            tvTargetSummary.text = if (unauthorized) {
                "${ConnectionControlViewModel.deviceSummary(target)}\n" +
                    stringProvider(R.string.unauthorized_target_help)
            } else {
                ConnectionControlViewModel.deviceSummary(target)
            }
            tvTargetSummary.maxLines = if (unauthorized) 3 else 1
            ivTargetType.setImageResource(
                when {
                    // The fastboot check comes first, so a fastboot target gets the flash icon
                    // whatever its state string.
                    target.isFastboot -> R.drawable.ic_flash_on_black_24dp
                    target.stateStr in setOf("offline", "unauthorized", "unknown") ->
                        R.drawable.ic_phonelink_erase_blue_24dp

                    else -> R.drawable.ic_phone_android_blue_24dp
                }
            )
            ivSelectedIndicator.isVisible = item.selected
            // The background is rebuilt on each bind because a reused holder may switch between
            // selected and unselected rows.
            root.background = targetBackground(root, item.selected)
            // Listeners are set again on each bind, so a recycled row reports its current target.
            root.setOnClickListener { onSelectTarget(target) }
            butTargetMore.setOnClickListener { onTargetActions(it, target) }
        }
    }

    private inner class EndpointHolder(
        private val binding: ConnectionEndpointRowBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ConnectionListItem.Endpoint) = with(binding) {
            val endpoint = item.connection
            tvEndpoint.text = endpoint.key
            root.setOnClickListener { onConnectEndpoint(endpoint) }
            // The more button is hidden for scanned endpoints, though its listener is still set.
            butEndpointMore.isVisible = item.remembered
            butEndpointMore.setOnClickListener { onEndpointActions(it, endpoint) }
        }
    }

    /**
     * Not an inner class, since it uses none of the adapter's lambdas.
     */
    private class SectionHolder(
        private val binding: ConnectionSectionRowBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(text: String, isEmpty: Boolean) {
            binding.tvSectionTitle.text = text
            // Empty messages are dimmed to 0.75 alpha to set them apart from section headers.
            binding.tvSectionTitle.alpha = if (isEmpty) 0.75f else 1f
        }
    }

    private inner class StatusHolder(
        private val binding: ConnectionStatusRowBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ConnectionListItem.Status) = with(binding) {
            tvOperationStatus.text = item.message
            butClearStatus.setOnClickListener { onClearStatus() }
        }
    }

    private fun deviceMatches(device: AndroidDevice, query: String): Boolean {
        // A blank query matches every device. Otherwise the match is a case-insensitive substring
        // test on the title or the summary.
        if (query.isBlank()) return true
        return ConnectionControlViewModel.deviceTitle(device).contains(query, ignoreCase = true) ||
            ConnectionControlViewModel.deviceSummary(device).contains(query, ignoreCase = true)
    }

    private fun endpointMatches(endpoint: RememberedConnection, query: String): Boolean {
        if (query.isBlank()) return true
        // Endpoints match only on their key text.
        return endpoint.key.contains(query, ignoreCase = true)
    }

    companion object {
        /**
         * Builds a rounded ripple background. The fill is colorSecondaryContainer when the row is
         * selected and transparent otherwise.
         */
        private fun targetBackground(view: View, selected: Boolean): RippleDrawable {
            val fill = if (selected) {
                MaterialColors.getColor(
                    view,
                    eu.dranovo.hackendebug.R.attr.colorSecondaryContainer
                )
            } else {
                Color.TRANSPARENT
            }
            val surface = MaterialColors.getColor(
                view,
                eu.dranovo.hackendebug.R.attr.colorOnSurface
            )
            val shape = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setAllCornerSizes(16f * view.resources.displayMetrics.density)
                    .build()
            ).apply {
                fillColor = ColorStateList.valueOf(fill)
            }
            // Ripple uses the on-surface color with its alpha masked down to at most 0x1F
            return RippleDrawable(
                ColorStateList.valueOf(surface and 0x1fffffff),
                shape,
                null
            )
        }
    }
}
