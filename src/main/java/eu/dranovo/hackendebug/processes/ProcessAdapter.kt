package eu.dranovo.hackendebug.processes

import android.graphics.Bitmap
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.ProcessItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rows of the Processes tab: icon, name, pid, user and memory of each process, a details button
 * and a menu with force stop (apps only), TERM, KILL and copy.
 */
class ProcessAdapter(
    private val iconLoader: suspend (packageName: String) -> Bitmap?,
    private val onDetails: (ProcessData) -> Unit,
    private val onForceStop: (ProcessData) -> Unit,
    private val onSignal: (ProcessData, String) -> Unit,
    private val onCopy: (ProcessData) -> Unit
) : ListAdapter<ProcessData, ProcessAdapter.ViewHolder>(DIFF) {

    companion object {
        private const val MENU_FORCE_STOP = 1
        private const val MENU_TERM = 2
        private const val MENU_KILL = 3
        private const val MENU_COPY = 4

        private val DIFF = object : DiffUtil.ItemCallback<ProcessData>() {
            override fun areItemsTheSame(oldItem: ProcessData, newItem: ProcessData) =
                oldItem.pid == newItem.pid

            override fun areContentsTheSame(oldItem: ProcessData, newItem: ProcessData) =
                oldItem == newItem
        }
    }

    private val scope = MainScope()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ProcessItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val process = getItem(position)
        val binding = holder.binding
        val context = binding.root.context

        binding.tvProcessName.text = process.displayName
        // The process name is shown under the label only when the label replaced it
        binding.tvProcessItem.text = process.name
        binding.tvProcessItem.visibility = if (process.displayName != process.name) View.VISIBLE else View.GONE
        binding.tvPid.text = context.getString(R.string.process_item_pid, process.pid)
        binding.tvUser.text = process.user
        binding.tvProcessMemory.text = Formatter.formatShortFileSize(context, process.rssKb * 1024)

        binding.butProcessDetails.setOnClickListener { onDetails(process) }
        binding.butProcessMore.setOnClickListener { showMenu(holder, process) }

        // A recycled row first drops the icon request of the process it showed before
        holder.iconJob?.cancel()
        binding.ivProcessIcon.setImageResource(android.R.drawable.sym_def_app_icon)
        val packageName = process.packageName ?: return
        holder.iconJob = scope.launch {
            val icon = try {
                withContext(Dispatchers.IO) { iconLoader(packageName) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                null
            }
            if (icon != null) binding.ivProcessIcon.setImageBitmap(icon)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scope.coroutineContext.cancelChildren()
    }

    private fun showMenu(holder: ViewHolder, process: ProcessData) {
        val popup = PopupMenu(holder.binding.root.context, holder.binding.butProcessMore)
        if (process.packageName != null)
            popup.menu.add(0, MENU_FORCE_STOP, 0, R.string.action_force_stop)
        popup.menu.add(0, MENU_TERM, 1, R.string.process_send_term)
        popup.menu.add(0, MENU_KILL, 2, R.string.process_send_kill)
        popup.menu.add(0, MENU_COPY, 3, R.string.process_copy_info)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                MENU_FORCE_STOP -> onForceStop(process)
                MENU_TERM -> onSignal(process, "TERM")
                MENU_KILL -> onSignal(process, "KILL")
                MENU_COPY -> onCopy(process)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    class ViewHolder(val binding: ProcessItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var iconJob: Job? = null
    }
}
