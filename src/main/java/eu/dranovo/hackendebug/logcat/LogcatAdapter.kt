/*
 * Feeds log lines into a RecyclerView, one TextView per line, coloured by the character at index
 * 31. Lines come from the sourceSnapshot function at construction and again on each filter run.
 * ItemFilter does a case-insensitive substring match in performFiltering. publishResults then
 * replaces filteredData, refreshes every row and, when scrollToLastLine is set, jumps to the last
 * line. Filtering with an empty constraint brings back the full snapshot.
 */
package eu.dranovo.hackendebug.logcat

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.logException

class LogcatAdapter(
    private val sourceSnapshot: () -> List<String>,
    private val logList: RecyclerView?
) : RecyclerView.Adapter<LogcatAdapter.ViewHolder>(), Filterable {

    class ViewHolder(var lineTv: TextView) : RecyclerView.ViewHolder(lineTv)

    companion object {
        private const val TAG = "LogcatAdapter"
    }

    /**
     * While true, each published filter result scrolls logList to the newest line.
     */
    public var scrollToLastLine = true
    private val itemFilter = ItemFilter()
    /**
     * getItemCount and onBindViewHolder treat a null value as an empty list.
     */
    var filteredData: List<String>? = sourceSnapshot()
        private set

    override fun getFilter(): Filter {
        return itemFilter
    }

    override fun getItemCount(): Int {
        return if (filteredData != null) filteredData!!.size else 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position gives each row its own view type, so a holder is never shared between
     * positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val line = if (filteredData != null) filteredData!![position] else null
        if (line != null) {
            holder.lineTv.text = line

            // The character at index 31 is read as the level letter. For example, 'E' gives red
            // and 'W' gives yellow. Lines of 31 characters or fewer, or with any other letter
            // there, are blue.
            if (line.length > 31 && line[31] == 'E') {
                holder.lineTv.setTextColor(Color.RED)
            } else if (line.length > 31 && line[31] == 'W') {
                holder.lineTv.setTextColor(Color.YELLOW)
            } else {
                holder.lineTv.setTextColor(Color.BLUE)
            }
        } else {
            Log.e(TAG, "Got null lines for position $position")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogcatAdapter.ViewHolder {
        val v = LayoutInflater
            .from(parent.context).inflate(R.layout.logcat_item, parent, false) as TextView
        return ViewHolder(v)
    }

    private inner class ItemFilter : Filter() {
        override fun performFiltering(inputConstraint: CharSequence?): FilterResults {
            val results = FilterResults()
            try {
                val logLines = sourceSnapshot()
                // A null or empty constraint returns the unfiltered snapshot list itself.
                if (inputConstraint == null || inputConstraint.isEmpty()) {
                    results.values = logLines
                    results.count = logLines.size
                    return results
                }
                // Both sides are lowercased, so the constraint "Err" matches a line containing
                // "ERROR".
                val constraint = inputConstraint.toString().lowercase()

                val filteredList = ArrayList<String>()
                for (line in logLines) {
                    if (line.lowercase().contains(constraint)) {
                        filteredList.add(line)
                    }
                }
                results.values = filteredList
                results.count = filteredList.size
            } catch (e: Exception) {
                e.logException()
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Any value that is not a List, including null after a failed run, becomes an empty
            // list.
            filteredData = if (results.values is List<*>) results.values as List<String> else emptyList()
            notifyDataSetChanged()

            if (scrollToLastLine)
                // Skips scrolling when the list is empty; with 10 lines it scrolls to position 9.
                if (filteredData?.size != null && (filteredData!!.size - 1 >= 0))
                    logList?.scrollToPosition(filteredData!!.size - 1)
        }
    }


}
