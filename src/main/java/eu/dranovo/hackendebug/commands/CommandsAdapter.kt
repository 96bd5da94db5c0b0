/*
 * Shows a mixed list in which each entry is either a NativeAd or a Command. getItemViewType picks
 * the row type from the entry's runtime class, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder casts the entry back to fill it. Command rows send play, stop, pin and
 * popup menu actions to the optional CommandListener, so taps do nothing when it is null. One
 * selected row is kept in selectedPos, which row clicks update and each bind reads to set the
 * highlight.
 */
package eu.dranovo.hackendebug.commands

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.ads.TemplateNativeAdViewholder
import eu.dranovo.hackendebug.utils.tryForceShowIcon

/**
 * Every entry in data must be a NativeAd or a Command, because any other object is cast to Command
 * when bound. pinnedIDs is only read during a bind, so a change to it shows once the caller
 * notifies the adapter.
 */
class CommandsAdapter(private val data: List<Any>, private val listener: CommandListener?, val pinnedIDs : LinkedHashSet<String>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the one highlighted row, or NO_POSITION when no row is selected; only
     * row clicks change it, and outside code can read it but not set it.
     */
    var selectedPos: Int = RecyclerView.NO_POSITION
        private set

    companion object {
        const val MENU_ITEM_VIEW_TYPE = 0

        // The unified native ad view type.
        const val UNIFIED_NATIVE_AD_VIEW_TYPE = 1
        private const val TAG = "CommandsAdapter"
    }

    /**
     * In the shown code, each callback receives the Command bound to the tapped row.
     */
    interface CommandListener {
        fun onStart(cmd: Command?)
        fun onStop(cmd: Command?)
        fun onPin(cmd: Command?)
        fun onChange(cmd: Command?)
        fun onRemove(cmd: Command?)
        fun onHide(cmd: Command?)
    }

    /**
     * ViewHolder for command item
     */
    inner class ViewHolder(val v: View,
                            var nameTv: TextView,
                            var playBut: ImageButton,
                            var stopBut: ImageButton,
                            var pinBut: ImageButton,
                           val ib3dot: ImageButton)
        : RecyclerView.ViewHolder(v), View.OnClickListener {

        /**
         * A tap on the row itself changes the selection; the buttons inside have their own
         * listeners, set in populateRegularView.
         */
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // bindingAdapterPosition is NO_POSITION while the holder is being removed or rebound,
            // so such a click is ignored.
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION)
                return

            // Example: row 2 is selected and row 5 is tapped, so selectedPos becomes 5 and rows 2
            // and 5 rebind. Tapping row 5 again rebinds only row 5. The itemCount check skips an
            // old position that no longer exists after the list shrank.
            val oldPos = selectedPos
            selectedPos = pos
            // refresh the previously selected item so it loses its highlight
            if (oldPos != RecyclerView.NO_POSITION && oldPos != pos && oldPos < itemCount)
                notifyItemChanged(oldPos)
            // Rebinding lets populateRegularView set isSelected from the new selectedPos.
            notifyItemChanged(selectedPos)
        }
    }

    /**
     * Any view type other than the ad type gets a command row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            UNIFIED_NATIVE_AD_VIEW_TYPE -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.command_ad_item, viewGroup, false)
                viewHolder = TemplateNativeAdViewholder(view)
            }
            MENU_ITEM_VIEW_TYPE -> viewHolder = createRegularItemHolder(viewGroup)
            else -> viewHolder = createRegularItemHolder(viewGroup)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when (viewType) {
            UNIFIED_NATIVE_AD_VIEW_TYPE -> {
                // These casts hold because getItemViewType picks the type from this same entry.
                val nativeAd = data[position] as NativeAd
                val adHolder = holder as TemplateNativeAdViewholder
                adHolder.adView.setNativeAd(nativeAd)
            }
            MENU_ITEM_VIEW_TYPE ->
                populateRegularView(holder as ViewHolder, position)
            else -> {
                populateRegularView(holder as ViewHolder, position)
            }
        }
    }

    private fun populateRegularView(holder: ViewHolder, position: Int) {
        val command = data[position] as Command

        holder.nameTv.text = command.id
        // Set on every bind because holders are recycled, so a reused view would otherwise keep
        // the highlight of the row it showed before.
        holder.itemView.isSelected = selectedPos == position

        // Listeners are set again on each bind so the lambdas capture this row's command and not
        // one from an earlier use of the recycled holder.
        holder.playBut.setOnClickListener { listener?.onStart(command) }
        holder.stopBut.setOnClickListener { listener?.onStop(command) }

        // custom commands (with shell command lines or an executable file path)
        // get a different 3-dot menu than built-in ones
        val isCustomMenu = !command.shellCommandLines.isNullOrEmpty()
                || !command.executableFilePath.isNullOrBlank()

        // Each tap builds a new PopupMenu, and its menu resource depends on isCustomMenu as
        // computed at bind time.
        holder.ib3dot.setOnClickListener {
            val menu = PopupMenu(holder.v.context, holder.ib3dot)
            menu.inflate(if (isCustomMenu) R.menu.custom_command_3dot_options else R.menu.builtin_command_3dot_options)
            tryForceShowIcon(menu)
            // Returning true marks the item as handled; an unknown id returns false.
            menu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_modify_command -> listener?.onChange(command)
                    R.id.action_remove_command -> listener?.onRemove(command)
                    R.id.action_hide_command -> listener?.onHide(command)
                    else -> return@setOnMenuItemClickListener false
                }
                return@setOnMenuItemClickListener true
            }
            menu.show()
        }
        holder.pinBut.setOnClickListener { listener?.onPin(command) }

        // The pin icon depends on whether the command id is in pinnedIDs, so commands with the
        // same id show the same pin state.
        if (pinnedIDs.contains(command.id)) {
            holder.pinBut.setImageResource(R.drawable.ic_baseline_push_pin_blue_24)
        } else {
            holder.pinBut.setImageResource(R.drawable.ic_outline_push_pin_24)
        }

        // INVISIBLE keeps the hidden button's space in the layout, so swapping play and stop does
        // not shift the row.
        if (command.isExecuting) {
            // hide the play button
            holder.playBut.visibility = View.INVISIBLE
            // show the stop button
            holder.stopBut.visibility = View.VISIBLE
        } else {
            // show the play button
            holder.playBut.visibility = View.VISIBLE
            // hide the stop button
            holder.stopBut.visibility = View.INVISIBLE
        }
    }

    /**
     * The child views are looked up once here, so each bind only sets values on them.
     */
    fun createRegularItemHolder(viewGroup: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.command_item, viewGroup, false)

        val tv = view.findViewById<TextView>(R.id.tv_command)
        val playBut = view.findViewById<ImageButton>(R.id.but_exec)
        val stopBut = view.findViewById<ImageButton>(R.id.but_stop)
        val pinBut = view.findViewById<ImageButton>(R.id.ib_pin)
        val ib3dot = view.findViewById<ImageButton>(R.id.ib3dot)

        return ViewHolder(view, tv, playBut, stopBut, pinBut, ib3dot)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Only a NativeAd entry gives the ad type; every other entry counts as a command row.
     */
    override fun getItemViewType(position: Int): Int {
        val recyclerViewItem = data[position]
        return if (recyclerViewItem is NativeAd) {
            UNIFIED_NATIVE_AD_VIEW_TYPE
        } else {
            MENU_ITEM_VIEW_TYPE
        }
    }

    /**
     * Populates a [NativeAdView] object with data from a given
     * [NativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView the view to be populated
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        val icon = nativeAd.icon
        // Each optional asset is checked for null, and a missing asset's view is set INVISIBLE so
        // it keeps its place in the ad layout.
        if (icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.INVISIBLE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.INVISIBLE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd)
    }
}
