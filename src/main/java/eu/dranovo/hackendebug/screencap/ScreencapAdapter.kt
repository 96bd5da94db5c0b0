/*
 * Shows a list of image file paths, one row per path, each with a rounded preview, the file name
 * and share and remove buttons. onBindViewHolder tags the row with its path and decodes the file
 * on the IO dispatcher in the given scope. It then switches to Main and fills the row only if the
 * tag still matches. Tapping a file name moves the single selected position, and rebinding the old
 * and new rows updates their selected state.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreencapAdapter (private val context: Context,
                        private val fileList: MutableList<String>,
                        private val onShareListener: ((filePath: String) -> Unit)?,
                        private val onRemoveListener: ((filePath: String) -> Unit)?,
                        private val onImageSelectedListener: ((filePath: String) -> Unit)?,
                        private val scope: CoroutineScope):
RecyclerView.Adapter<ScreencapAdapter.ViewHolder>() {

    companion object {
        @Suppress("unused")
        private const val TAG = "ScreencapAdapter"
    }

    /**
     * Index of the row whose file name was last tapped, or NO_POSITION before any tap; only
     * ViewHolder.onClick changes it.
     */
    var selectedPos = RecyclerView.NO_POSITION
        private set



    override fun getItemCount(): Int {
        return fileList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read on the main thread, where the list is changed, and not in the IO job.
        val filePath = fileList[position]
        // The tag marks which file this recycled row now shows, so a late decode for an earlier
        // binding can be dropped.
        holder.itemView.tag = filePath

        scope.launch(Dispatchers.IO) { // load images in another thread
            // Retry with increasingly aggressive downsampling when memory runs out
            val bmp: Bitmap? = try {
                // Each fallback shrinks both sides by the sample size: a 1080x2400 capture becomes
                // 270x600 at 4 and 67x150 at 16. If the decode at 128 also runs out of memory, the
                // error leaves the coroutine uncaught.
                BitmapFactory.decodeFile(filePath)
            } catch (e: OutOfMemoryError) {
                try {
                    BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = 4 })
                } catch (e: OutOfMemoryError) {
                    try {
                        BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = 16 })
                    } catch (e: OutOfMemoryError) {
                        BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = 128 })
                    }
                }
            }

            // Building the drawable here keeps the corner radius and drawable setup off the main
            // thread, so Main only swaps it in.
            val dr = RoundedBitmapDrawableFactory.create(context.resources, bmp)
            dr.cornerRadius = context.resources.getDimension(R.dimen.item_corner_radius)

            withContext(Dispatchers.Main) {
                // The holder may have been rebound to another file while loading.
                if (holder.itemView.tag != filePath) return@withContext
                holder.imageView.setImageDrawable(dr)
                val name = File(filePath).name
                holder.filenameTv.text = name
                holder.shareButton.setOnClickListener {
                    onShareListener?.invoke(filePath)
                }
                holder.removeButton.setOnClickListener {
                    onRemoveListener?.invoke(filePath)
                }
                holder.imageView.setOnClickListener {
                    onImageSelectedListener?.invoke(filePath)
                }

                // Uses the position captured at bind time, and is set only after the decode
                // finishes, so a selection change shows once the row's image has loaded again.
                holder.itemView.isSelected = (selectedPos == position)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.screencap_item, parent, false)
        val imageView = view.findViewById<View>(R.id.iv_image) as ImageView
        val filenameTv = view.findViewById<View>(R.id.tv_file_name) as TextView
        val shareButton = view.findViewById<View>(R.id.ib_share) as ImageButton
        val removeButton = view.findViewById<View>(R.id.ib_remove) as ImageButton
        return ViewHolder(view, imageView, filenameTv, shareButton, removeButton)
    }

    inner class ViewHolder(v: View?,
                           var imageView: ImageView,
                           var filenameTv: TextView,
                           var shareButton: ImageButton,
                           var removeButton: ImageButton): RecyclerView.ViewHolder(v!!),
            View.OnClickListener  {
        init {
            // Only the file name text drives selection; image taps go to onImageSelectedListener
            // instead.
            filenameTv.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            // The holder has no adapter position while its row is being removed or before the
            // pending layout runs, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION)
                return

            // Notifying the previous row and then the new one rebinds both, clearing the old
            // highlight and setting the new one.
            this@ScreencapAdapter.notifyItemChanged(selectedPos)
            selectedPos = position
            this@ScreencapAdapter.notifyItemChanged(selectedPos)
        }
    }

}
