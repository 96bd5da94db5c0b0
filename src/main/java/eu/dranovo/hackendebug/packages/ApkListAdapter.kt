/*
 * Shows ApkListItem rows in a RecyclerView, tracks which items are selected and loads app icons
 * lazily. Tapping a row toggles the item's isSelected, redraws the old and new selectedPos rows
 * and reports the item to the ApkListener. Tapping the checkbox toggles the item and reports it
 * without redrawing. Icons come from an LruCache keyed by package name. On a cache miss the row
 * shows the default icon while a coroutine in the given scope loads the real icon on the IO
 * dispatcher and posts it back on Main.
 */
package eu.dranovo.hackendebug.packages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.ItemApkBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApkListAdapter(
    private val context: Context,
    private val data: List<ApkListItem>?,
    private val selectListener: ApkListener?,
    private val scope: CoroutineScope
) : RecyclerView.Adapter<ApkListAdapter.ViewHolder>() {

    var selectionModeEnabled = false

    companion object {
        private const val TAG = "ApkListAdapter"
        val MAX_ICON_CACHE_SIZE = 50
        private const val TOO_SMALL_BACKUP_SIZE = 100L
        val APK_SIZE_PREFIX = "apk size: "
    }

    inner class ViewHolder(val binding: ItemApkBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener, View.OnLongClickListener {

        init {
            binding.root.setOnClickListener(this)
            binding.root.setOnLongClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                data?.let{
                    it[position].isSelected = !it[position].isSelected
                }

                // Both the previously tapped row and the newly tapped row are redrawn, so each
                // one's checkbox matches the toggled data.
                notifyItemChanged(selectedPos)
                selectedPos = position
                notifyItemChanged(selectedPos)

                selectListener?.let { l ->
                    data?.let {
                        val clickedDataItem: ApkListItem = it[position]
                        Log.d(TAG, "test click: ${clickedDataItem.isSelected}")
                        if( position >= 0 && position < it.size) l.onAction(clickedDataItem)
                    }
                }
            }
        }


        override fun onLongClick(view: View): Boolean {
            // Only sets the flag. Returning false leaves the long press unconsumed, so releasing
            // the press can still be delivered as a normal click.
            selectionModeEnabled = true

            return false
        }
    }


    /**
     * Holds at most 50 icons, counted as entries because sizeOf is not overridden. Once the cache
     * is full, the least recently used icon is evicted.
     */
    internal val cache = LruCache<String, Drawable>(MAX_ICON_CACHE_SIZE)


    var selectedPos = RecyclerView.NO_POSITION
        private set
    var defaultDrawable: Drawable? = context.getDrawable(R.drawable.ic_default_package_icon)

    override fun getItemCount(): Int {
        return data!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        data!!.let{
            val apkInfo: ApkListItem = it[position]

            holder.binding.tvName.text = apkInfo.name
            holder.binding.tvPackage.text = apkInfo.packageName
            holder.binding.tvSize.text = apkInfo.apkSize
            holder.binding.checkSelected.isChecked = apkInfo.isSelected

            holder.binding.checkSelected.setOnClickListener { _ ->
                apkInfo.isSelected = !apkInfo.isSelected
                selectListener?.onAction(apkInfo)
            }


            // On a cache hit, return leaves onBindViewHolder at once and skips both the default
            // icon and the background load.
            cache.get(apkInfo.packageName)?.let {
                holder.binding.ivIcon.setImageDrawable(it)
                return
            }



            // The default icon is set first so that a recycled holder does not keep showing the
            // previous row's icon while the new one loads.
            holder.binding.ivIcon.setImageDrawable(defaultDrawable)
            scope.launch(Dispatchers.IO) {
                try {
                    // This throws if the package has been uninstalled since the list was built.
                    // The catch logs the error and the row keeps the default icon.
                    val applicationInfo = context.packageManager.getPackageInfo(apkInfo.packageName, 0).applicationInfo!!

                    val appIcon = applicationInfo.loadIcon(context.packageManager)

                    withContext(Dispatchers.Main) {
                        // While the icon loaded, the holder may have been rebound to another
                        // package. The icon is set only if the row still shows this package, but
                        // it is cached either way.
                        if (holder.binding.tvPackage.text.toString() == apkInfo.packageName) {
                            holder.binding.ivIcon.setImageDrawable(appIcon)
                        }
                        cache.put(apkInfo.packageName, appIcon)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = ItemApkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(view)
    }

}
