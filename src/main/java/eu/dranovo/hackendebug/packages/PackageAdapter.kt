/*
 * Shows a list of packages in a RecyclerView and passes row actions to caller-supplied callbacks.
 * Each row shows the package name, its label, and disabled and system flags, plus an icon when a
 * loader is given. onCreateViewHolder picks a layout with or without an icon view, depending on
 * whether loadIcon was passed. Each ViewHolder wires its launch, pull and uninstall buttons once,
 * and they read the package through currentPosition, which onBindViewHolder refreshes on every
 * bind. Tapping the name or label moves the selection, redraws the old and new rows, and reports
 * the package to onInfoListener.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import eu.dranovo.hackendebug.utils.tryForceShowIcon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PackageAdapter(private val data: List<TargetPackageInfo>,
                     private val onStartListener: OnActionListener?,
                     private val onInfoListener: OnActionListener?,
                     private val onUninstallListener: OnActionListener?,
                     val onPull: (packageName: String) -> Any,
                     val onEnable: (packageName: String) -> Any,
                     val onDisable: (packageName: String) -> Any,
                     val onForceStop: (packageName: String) -> Any,
                     val onClearData: (packageName: String) -> Any,
                     val scope: CoroutineScope,
                     val loadIcon: (suspend (packageName: String) -> Bitmap?)? = null)
    : RecyclerView.Adapter<PackageAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "PackageAdapter"
    }

    /**
     * Index of the highlighted row, or -1 when none is selected. onClick changes it and
     * onBindViewHolder reads it to set isSelected.
     */
    private var selectedPos = -1

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = data[position]
        // Stored so the button listeners attached once in the ViewHolder's init act on whichever
        // package this holder now shows.
        holder.currentPosition = position

        holder.packageTv.text = info.packageName
        with(holder.packageLabel) {
            // A blank label falls back to the no_label string drawn in the hint colour, so
            // unlabelled rows look different from labelled ones.
            if (info.label.isNotBlank()) {
                text = info.label
                setTextColor(holder.appTextColor)
            } else {
                text = context.getText(R.string.no_label)
                setTextColor(holder.hintColor)
            }
        }

        holder.packageDisabled.visibility = if (info.isEnabled) ImageView.INVISIBLE else ImageView.VISIBLE
        holder.systemApp.visibility = if (info.isSystemApp) ImageView.VISIBLE else ImageView.INVISIBLE

        holder.itemView.isSelected = selectedPos == position

        // 3dot menu
        holder.ib3dot.setOnClickListener {
            // The click listener is replaced on each bind and captures this bind's info, so the
            // menu acts on the package shown when the row was bound.
            val popup = PopupMenu(holder.v.context, holder.ib3dot)
            popup.inflate(R.menu.package_item_3dot_menu)
            tryForceShowIcon(popup)
            popup.setOnMenuItemClickListener {
                // Returning true marks the item as handled, and unknown ids return false.
                when(it.itemId)
                {
                    R.id.action_enable_package -> {
                        onEnable(info.packageName)
                        true
                    }
                    R.id.action_disable_package -> {
                        onDisable(info.packageName)
                        true
                    }
                    R.id.action_force_stop -> {
                        onForceStop(info.packageName)
                        true
                    }
                    R.id.action_clear_data -> {
                        onClearData(info.packageName)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // package icon
        val appIcon = holder.appIcon
        // findViewById gives null here when the plain layout was inflated, which happens when no
        // loadIcon was passed.
        if (appIcon != null)
        {
            // first set the default icon while we are loading the actual icon
            appIcon.setImageBitmap(holder.defaultIcon)

            // Runs in the caller's scope. If loadIcon is null the coroutine ends at once, and a
            // null bitmap leaves the default icon in place.
            scope.launch {
                loadIcon?.let {
                    val bitmap = it(info.packageName)
                    bitmap?.let {
                        // The view is only touched on the main dispatcher, since the loader may
                        // finish on another thread.
                        withContext(Dispatchers.Main) {
                            // The holder may have been rebound to another package while loading.
                            if (holder.packageTv.text.toString() == info.packageName)
                                appIcon.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns -1 until a row has been tapped.
     */
    fun getSelectedPos(): Int {
        return selectedPos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            if (loadIcon == null)
            R.layout.extended_package_item
        else
            R.layout.extended_package_item_with_icon,
            parent, false)

        val appIcon = view.findViewById<ImageView>(R.id.ivIcon)

        val packageTv = view.findViewById<TextView>(R.id.tv_package_item)
        val packageDisabled = view.findViewById<ImageView>(R.id.iv_package_disabled)
        val systemApp = view.findViewById<ImageView>(R.id.iv_system_package)
        val packageLabel = view.findViewById<TextView>(R.id.tv_label)
        val startBut = view.findViewById<ImageButton>(R.id.ib_launch)
        val pullBut = view.findViewById<ImageButton>(R.id.but_pull)
        val uninstallBut = view.findViewById<ImageButton>(R.id.ib_remove)
        val ib3dot = view.findViewById<ImageButton>(R.id.ib_3dot)

        return ViewHolder(view, packageTv, packageLabel, packageDisabled, systemApp, startBut, pullBut, uninstallBut, ib3dot, appIcon)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda for each listener.
     */
    fun interface OnActionListener {
        fun onAction(packageName: String)
    }

    inner class ViewHolder(val v: View,
                           val packageTv: TextView,
                           val packageLabel: TextView,
                           val packageDisabled: ImageView,
                           val systemApp: ImageView,
                           startBut: ImageButton,
                           pullBut: ImageButton,
                           uninstallBut: ImageButton,
                           val ib3dot: ImageButton,
                           val appIcon: ImageView?)
        : RecyclerView.ViewHolder(v), View.OnClickListener {

        /**
         * Mirrors the last bound position and is -1 before the first bind. The range checks in the
         * button listeners ignore clicks while it lies outside data.
         */
        var currentPosition = -1

        /**
         * Decoded on first use and then reused as the placeholder on every rebind of this holder.
         */
        val defaultIcon: Bitmap by lazy {
            BitmapFactory.decodeResource(
                v.resources,
                R.drawable.ic_default_package_icon)
        }

        val appTextColor: Int
        val hintColor: Int

        init {
            val attrs = intArrayOf(
                R.attr.appTextColor,
                R.attr.appHintColor)

            // Colours are read by index in the order of attrs, so 0 is the text colour and 1 is
            // the hint colour. Each falls back to a light colour resource when the theme leaves it
            // unset, and recycle must come after both reads.
            val ta = v.context.obtainStyledAttributes(attrs)
            appTextColor = ta.getColor(0, ContextCompat.getColor(v.context, R.color.textLight))
            hintColor = ta.getColor(1, ContextCompat.getColor(v.context, R.color.hintLight))
            ta.recycle()

            packageTv.setOnClickListener(this)
            packageLabel.setOnClickListener(this)

            // These listeners are set once per holder and look up the package at click time, not
            // at bind time.
            startBut.setOnClickListener {
                if (currentPosition in 0 until data.size)
                    onStartListener?.onAction(data[currentPosition].packageName)
            }

            pullBut.setOnClickListener {
                if (currentPosition in 0 until data.size)
                    onPull(data[currentPosition].packageName)
            }

            uninstallBut.setOnClickListener {
                if (currentPosition in 0 until data.size)
                    onUninstallListener?.onAction(data[currentPosition].packageName)
            }

        }

        override fun onClick(view: View) {
            // Uses adapterPosition rather than currentPosition, and a tap is ignored when it is
            // NO_POSITION.
            val curPos = adapterPosition
            if (curPos != RecyclerView.NO_POSITION) {
                // Redraws the previously selected row, then the new one. For example, tapping row
                // 3 after row 1 refreshes row 1 and then row 3, so only row 3 binds as selected.
                notifyItemChanged(selectedPos)
                selectedPos = curPos
                notifyItemChanged(selectedPos)

                val info = data[selectedPos]
                onInfoListener?.onAction(info.packageName)
            }
        }

    }


}
