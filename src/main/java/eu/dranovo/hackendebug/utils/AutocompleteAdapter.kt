/*
 * Shows a list of strings as autocomplete suggestions and narrows it with a case-insensitive
 * substring filter. The filter copies the source list, keeps the matches and hands them to
 * publishResults, which replaces filteredItems. getCount, getItem and getView all read
 * filteredItems, so what is shown always follows the last filter run. A tap on a row passes its
 * text to onItemSelected, while a long press or the close button passes it to onItemRemoved.
 */
package eu.dranovo.hackendebug.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageButton
import android.widget.TextView
import eu.dranovo.hackendebug.R
import java.util.ArrayList
import java.util.Locale

class AutocompleteAdapter(context: Context, resource: Int, val objects: List<String>,
                          val onItemSelected: (String) -> Unit,
                          val onItemRemoved: (String) -> Unit): ArrayAdapter<String>(context, resource, objects) {
    private val filter = AutoCompleteFilter()
    /**
     * Starts as a full copy so every item shows before any filtering; it becomes null if
     * publishResults gets null results.
     */
    var filteredItems: ArrayList<String>? = ArrayList(objects)

    inner class AutoCompleteFilter: Filter() {
        val lock = Any()

        override fun performFiltering(filter: CharSequence?): FilterResults {
            val results = FilterResults()

            // A null or blank constraint returns a copy of the whole source list.
            if (filter == null || filter.isBlank() || filter.isEmpty()) {
                val allValues = arrayListOf<String>()

                synchronized(lock) {
                    allValues.addAll(objects)
                }

                results.values = allValues
                results.count = allValues.size
            }
            else {
                val filterResult = arrayListOf<String>()
                val localObjects = arrayListOf<String>()

                // Copies the source under the lock so matching runs over a stable snapshot.
                synchronized(lock) {
                    localObjects.addAll(objects)
                }

                for(clip in localObjects) {
                    // Both sides are lowercased with Locale.ROOT, so the filter "Ab" matches
                    // "xaby".
                    if(clip.lowercase(Locale.ROOT).contains(filter.toString().lowercase(Locale.ROOT))) {
                        filterResult.add(clip)
                    }
                }

                results.values = filterResult
                results.count = filterResult.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            filteredItems = results?.values as ArrayList<String>?

            if(results != null && results.count > 0) {
                notifyDataSetChanged()
            }
            else {
                notifyDataSetInvalidated()
            }
        }
    }

    override fun getFilter(): AutoCompleteFilter {
        return filter
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.autocomplete_suggestion_item, parent, false)

        // The listener reads filteredItems when it fires, so if the list has changed and position
        // is out of range, the exception is printed and ignored.
        view.setOnClickListener {
            try {
                onItemSelected.invoke(filteredItems!![position])
            }
            catch (err: Exception) {
                err.printStackTrace()
            }
        }

        view.setOnLongClickListener {
            try {
                onItemRemoved.invoke(filteredItems!![position])
            }
            catch (err: Exception) {
                err.printStackTrace()
            }

            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }

        view.findViewById<ImageButton>(R.id.ibClose).setOnClickListener {
            try {
                onItemRemoved.invoke(filteredItems!![position])
            }
            catch (err: Exception) { err.printStackTrace() }
        }

        try {
            view.findViewById<TextView>(R.id.tvAutocompleteText).text = filteredItems!![position]
        }
        catch (err: Exception) { err.printStackTrace() }

        return view
    }

    /**
     * Returns null if the list is null or the position is out of range.
     */
    override fun getItem(position: Int): String? {
        return try {
            filteredItems!![position]
        }
        catch(err: Exception) {
            null
        }
    }

    override fun getCount(): Int {
        return filteredItems?.size ?: 0
    }
}
