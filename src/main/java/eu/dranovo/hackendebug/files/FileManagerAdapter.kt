/*
 * Binds a list of FileInfo entries to RecyclerView rows that show a type icon, the name with any
 * link target, permissions, owner and modified time. The adapter runs no file operations itself:
 * the pull and remove buttons and the three-dot popup menu pass the row's FileInfo to the
 * listeners or lambdas given to the constructor. The context is captured when the adapter is
 * attached to a RecyclerView, and the lazily built icons read it, so they need that attach to have
 * happened first. A row tap moves selectedPos, refreshes the old and new rows, and then reports
 * the item to clickListener.
 */
package eu.dranovo.hackendebug.files

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.getMimeType
import eu.dranovo.hackendebug.utils.tryForceShowIcon
import java.io.File

class FileManagerAdapter(
    private val data: List<FileInfo>?,
    private val pullListener: FileActionListener?,
    private val permissionsListener: FileActionListener?,
    private val removeListener: FileActionListener?,
    private val clickListener: FileActionListener?,
    val onCut: (FileInfo) -> Unit,
    val onCopy: (FileInfo) -> Unit,
    val onExtract: (FileInfo) -> Unit,
    val onZip: (FileInfo) -> Unit,
    val onRename: (FileInfo) -> Unit,
    val onCopyPath: (FileInfo) -> Unit,
    val onOpenShellHere: (FileInfo) -> Unit
) :
    RecyclerView.Adapter<FileManagerAdapter.ViewHolder>() {

    /**
     * Set to true by a long press on any row; nothing in this adapter sets it back to false.
     */
    var selectionModeEnabled = false
    /**
     * -1 means no row is selected yet; only the holder's onClick changes it.
     */
    var selectedPos: Int = -1
        private set

    private var context: Context? = null
    /**
     * Each of these icons is loaded on the first bind that needs it, and that one Drawable
     * instance is then reused for every matching row.
     */
    private val audioIcon by lazy {
        ResourcesCompat.getDrawable(context!!.resources, R.drawable.baseline_audio_file_24_white, null)
    }
    private val videoIcon by lazy {
        ResourcesCompat.getDrawable(context!!.resources, R.drawable.baseline_video_file_24_white, null)
    }
    private val imageIcon by lazy {
        ResourcesCompat.getDrawable(context!!.resources, R.drawable.baseline_image_24_white, null)
    }
    private val zipIcon by lazy {
        ResourcesCompat.getDrawable(context!!.resources, R.drawable.baseline_folder_zip_24_white, null)
    }

    /**
     * Tints every menu icon with the color held in the theme's appTextColor attribute; menu items
     * without an icon are skipped, and any exception is only printed.
     */
    private fun tintMenuIcons(context: Context, menu: PopupMenu) {
        try {
            // Resolve app text color from theme attribute
            val typedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.appTextColor, typedValue, true)
            val color = typedValue.data
            for (i in 0 until menu.menu.size()) {
                val item = menu.menu.getItem(i)
                val icon = item.icon ?: continue
                // mutate() gives this icon its own state, so the tint does not carry over to other
                // users of the same drawable resource.
                val wrapped = DrawableCompat.wrap(icon.mutate())
                DrawableCompat.setTint(wrapped, color)
                item.icon = wrapped
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        // Needs data to be non-null; the row count is the list size.
        return data!!.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Stored for the lazy icons above, which read the resources through it.
        context = recyclerView.context
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data!![position]

        // Directories always get the folder icon. For files, the MIME type is checked in this
        // order: audio, video, image, then zip. For example, "image/png" contains "image/" and
        // gets imageIcon. A null type fails the first three checks.
        val icon = if (item.isDirectory) {
            ResourcesCompat.getDrawable(
                holder.ivType.context.resources,
                R.drawable.ic_folder_white_24dp,
                null
            )
        } else {
            val mimeType = getMimeType(item.fullPath)
            when {
                mimeType?.contains("audio/") == true -> {
                    audioIcon
                }
                mimeType?.contains("video/") == true -> {
                    videoIcon
                }
                mimeType?.contains("image/") == true -> {
                    imageIcon
                }
                getZipMimeTypes().contains(mimeType) -> {
                    zipIcon
                }
                else -> {
                    ResourcesCompat.getDrawable(
                        holder.ivType.context.resources,
                        R.drawable.ic_insert_drive_file_white_24dp,
                        null
                    )
                }
            }
        }
        holder.ivType.setImageDrawable(icon)
        // A link is shown as "name -> target", for example "lib -> /system/lib"; any other entry
        // shows just its name.
        holder.nameTv.text = "${item.name}${if (item.linksTo == null) "" else " -> ${item.linksTo}"}"
        holder.permissionsTv.text = item.permission
        holder.ownerTv.text = item.owner
        holder.modifiedTv.text = item.modified

        // The listeners are set again on each bind, because holders are reused and each closure
        // must hold the item now bound to this row.
        holder.pullBut.setOnClickListener {
            pullListener?.onFileAction(item)
        }

        holder.removeBut.setOnClickListener {
            removeListener?.onFileAction(item)
        }

        holder.but3dot.setOnClickListener {
            // A new popup is inflated on every tap, so the visibility changes below apply only to
            // this item.
            val menu = PopupMenu(holder.but3dot.context, holder.but3dot)
            menu.inflate(R.menu.file_item_3dot_menu)
            tryForceShowIcon(menu)

            tintMenuIcons(holder.but3dot.context, menu)

            // Show 'Extract' only for zip files
            run {
                val menuItem = menu.menu.findItem(R.id.action_extract)
                if (menuItem != null) {
                    val zipMimeTypes = getZipMimeTypes()
                    // The type comes from a File here, but the icon code above passes the path
                    // string. A null type becomes "" before the lookup.
                    val isZip = zipMimeTypes.contains(getMimeType(File(item.fullPath)) ?: "")
                    menuItem.isVisible = isZip
                }
            }

            // Show 'Open shell here' only for directories
            run {
                val menuItem = menu.menu.findItem(R.id.action_open_shell_here)
                if (menuItem != null) {
                    menuItem.isVisible = item.isDirectory
                }
            }

            // Handled ids return true to consume the click, and unknown ids return false.
            // Permissions goes through permissionsListener; every other action goes to its
            // constructor lambda.
            menu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_cut -> {
                        onCut(item)
                        true
                    }
                    R.id.action_copy -> {
                        onCopy(item)
                        true
                    }
                    R.id.action_extract -> {
                        onExtract(item)
                        true
                    }
                    R.id.action_create_zip -> {
                        onZip(item)
                        true
                    }
                    R.id.action_rename -> {
                        onRename(item)
                        true
                    }
                    R.id.action_copy_path -> {
                        onCopyPath(item)
                        true
                    }
                    R.id.action_open_shell_here -> {
                        onOpenShellHere(item)
                        true
                    }
                    R.id.action_permissions -> {
                        permissionsListener?.onFileAction(item)
                        true
                    }
                    else -> false
                }
            }
            menu.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.file_manager_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Declared inner so that the click handlers can read data and selectedPos and call
     * notifyItemChanged on the adapter.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener,
        View.OnLongClickListener {
        var ivType: ImageView = v.findViewById(R.id.iv_type_img)
        var nameTv: TextView = v.findViewById(R.id.tv_file_name)
        var permissionsTv: TextView = v.findViewById(R.id.tv_permissions)
        var ownerTv: TextView = v.findViewById(R.id.tv_owner)
        var modifiedTv: TextView = v.findViewById(R.id.tv_modified)
        var pullBut: ImageButton = v.findViewById(R.id.ib_pull)
        var but3dot: ImageButton = v.findViewById(R.id.ib_3dot)
        var removeBut: ImageButton = v.findViewById(R.id.ib_remove)

        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        /**
         * For example, with selectedPos 2, a tap on row 5 refreshes rows 2 and 5 and leaves
         * selectedPos at 5. The range check keeps the lookup in data within bounds.
         */
        override fun onClick(view: View) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(selectedPos)
                selectedPos = position
                notifyItemChanged(selectedPos)
                if(clickListener != null && data != null) {
                    if(position in 0 until data.size) {
                        clickListener.onFileAction(data[position])
                    }
                }
            }
        }

        override fun onLongClick(view: View): Boolean {
            selectionModeEnabled = true
            // Returning false leaves the long press unconsumed, so Android still delivers onClick
            // when the finger is lifted.
            return false
        }
    }

    companion object {
        private const val TAG = "FileManagerAdapter"
    }
}
