/*
 * Lists the PNG screenshots in the app cache's screenshots folder, newest first, and lets the user
 * share, open, delete and search them. loadFileList reads the folder off the main thread and then
 * refills unfilteredListItems and listItems; the adapter holds listItems itself, and the search
 * box rebuilds it from unfilteredListItems. A broadcast receiver is registered in onResume and
 * unregistered in onPause; it reloads the list or shows a failure snackbar. A delete runs through
 * a confirmation dialog whose answer comes back in onActivityResult, and a menu item opens
 * ScreenMirrorActivity for the device from the attached AdbDeviceHolder.
 */
package eu.dranovo.hackendebug.screencap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.Utils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreencapFragment : Fragment() {

    companion object {
        private const val TAG = "CommandsFragment"

        /**
         * Marks the confirmation dialog's result so onActivityResult can tell it apart from other
         * results.
         */
        private const val CONFIRMATION_DIALOG_DISMISSED_CODE = 1234
    }

    /**
     * Set in onAttach only when the host implements AdbDeviceHolder; while it is null, the mirror
     * menu item shows a toast instead.
     */
    @Volatile var adbDeviceHolder: AdbDeviceHolder? = null
    private var listRv: RecyclerView? = null
    private var adapter: ScreencapAdapter? = null
    private lateinit var layoutManager: FixLinearLayoutManager

    private var searchView: SearchView? = null

    /**
     * The adapter holds this list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val listItems = ArrayList<String>()
    /**
     * Full result of the last folder scan, kept so that clearing the search can restore every
     * entry.
     */
    private val unfilteredListItems = ArrayList<String>()

    private var filterStr = ""

    /**
     * Lock taken around the assignment of adbDeviceHolder in onAttach.
     */
    private val mtx = Object()

    /**
     * Reloads the list on a successful capture and shows a snackbar on failure; any other action,
     * including the started-capturing one in the filter, does nothing.
     */
    internal var screencapReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == "eu.dranovo.hackendebug.captured.screenshot") {
                loadFileList()
                Analytics.logAnalyticsEvent(this@ScreencapFragment.context, "screencap_capture")
            } else if (action == "eu.dranovo.hackendebug.screenshot.capture.failed") {
                // view!! depends on the receiver living only between onResume and onPause, when
                // the view exists.
                Snackbar.make(view!!, getString(R.string.err_could_not_capture_screenshot), Snackbar.LENGTH_SHORT)
                        .show()
            }
        }
    }

    private val onShareListener: (String) -> Unit = {
        Utils.shareFile(
                context,
                getString(R.string.share_msg_subject_screencap),
                getString(R.string.share_screenshot_msg_footer),
                it)

        Analytics.logAnalyticsEvent(context, "share_screenshot")
    }

    /**
     * The file path goes into the dialog, and onActivityResult later reads it back from the result
     * extra to know which file to delete.
     */
    private val onRemoveListener: (String) -> Unit = {
        val dialog = ConfirmationDialog.create(
                it,
                "Remove  ${File(it).name}?")

        if (!dialog.isAdded && !dialog.isVisible) {
            // Setting the target fragment sends the dialog's answer back to this fragment's
            // onActivityResult.
            dialog.setTargetFragment(this, CONFIRMATION_DIALOG_DISMISSED_CODE)
            dialog.show(fragmentManager)
        }
    }

    private val onImageSelectedListener: (String) -> Unit = {
        Log.d(TAG, "Image selected: $it")
        if (!Utils.openImage(context, it)) {
            Utils.showLongToast(context, getString(R.string.err_cannot_view))
        }
    }

    private fun initView(view: View) {

        listRv = view.findViewById<View>(R.id.rv_screencap_list) as RecyclerView

        // Returning false hides the keyboard without consuming the touch, so the list still
        // scrolls.
        listRv!!.setOnTouchListener { v, event ->
            Utils.hideSoftKeyboard(context, this.view)
            false
        }

        layoutManager = FixLinearLayoutManager(context)
        listRv!!.layoutManager = layoutManager
        adapter = ScreencapAdapter(this.requireContext(), listItems, onShareListener, onRemoveListener, onImageSelectedListener, lifecycleScope)

        listRv!!.adapter = adapter
    }

    private fun loadFileList() {

        // Runs on lifecycleScope, so the scan is cancelled with the lifecycle and the list updates
        // run back on the main thread after the IO block.
        lifecycleScope.launch {

            val screenshotsListItems = ArrayList<String>()

            withContext(Dispatchers.IO) {
                val screenshotsDir = File("${requireContext().cacheDir.absoluteFile}/screenshots")

                if (screenshotsDir.exists()) {
                    val files = screenshotsDir.listFiles()
                    // listFiles returns null when the path is not a readable directory; a missing
                    // or empty folder leaves the result empty, and the lists below still get
                    // cleared.
                    if (files != null && files.size > 0) {
                        // Newest screenshots first
                        files.sortWith(Comparator{ f1, f2 ->
                            if (f1.lastModified() > f2.lastModified()) {
                                -1
                            } else if (f1.lastModified() < f2.lastModified()) {
                                // Sorts by descending lastModified: for times 200 and 100 the
                                // comparator returns -1, so the 200 file comes first.
                                1
                            } else {
                                0
                            }
                        })

                        for (file in files) {
                            // Only regular files ending in a lowercase ".png" are kept, so "a.PNG"
                            // is skipped.
                            if (file.isFile && file.path.endsWith(".png")) {
                                screenshotsListItems.add(file.absolutePath)
                            }
                        }
                    }
                }
            }

            // Both lists are reset to the new scan, so a search text still in the box is not
            // applied again after a reload.
            unfilteredListItems.clear()
            listItems.clear()

            unfilteredListItems.addAll(screenshotsListItems)
            listItems.addAll(unfilteredListItems)

            adapter!!.notifyDataSetChanged()
        }
    }

    private fun registerScreencapReceiver() {
        val filter = IntentFilter()
        filter.addAction("eu.dranovo.hackendebug.captured.screenshot")
        filter.addAction("eu.dranovo.hackendebug.screenshot.capture.failed")
        filter.addAction("eu.dranovo.hackendebug.started.capturing.screenshot")

        regRec(requireContext(), screencapReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a "yes" from the delete dialog acts; data!! expects the dialog to always return an
        // intent with the path.
        if (requestCode == CONFIRMATION_DIALOG_DISMISSED_CODE) {
            if (resultCode == ConfirmationDialog.ACTION_DISMISS_YES) {
                val filePath = data!!.getStringExtra("ConfirmationDialog.key.package")

                val file = File(filePath)
                // The result of delete is ignored; the reload that follows shows what is really
                // left in the folder.
                file.delete()

                loadFileList()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHodler")
            synchronized(mtx) {
                adbDeviceHolder = context
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.screencap_menu, menu)

        Utils.fixSearchViewColor(requireContext(), menu)

        this.searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView

        this.searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                // Clearing focus on submit closes the keyboard while keeping the filtered list.
                searchView!!.clearFocus()
                return true
            }

            fun performFiltering(query: String) {

                filterStr = query

                listItems.clear()

                // A non-empty query filters a copy, which Utils.applyFilter changes in place, so
                // unfilteredListItems stays whole; an empty query restores every entry.
                if (!filterStr.equals("")) {
                    val filtered = ArrayList(unfilteredListItems)
                    Utils.applyFilter(filtered, filterStr)
                    listItems.addAll(filtered)
                } else {
                    listItems.addAll(unfilteredListItems)
                }

                adapter!!.notifyDataSetChanged()
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.screencap_fragment, container, false)

        // Needed so onCreateOptionsMenu is called and the search and mirror items appear.
        setHasOptionsMenu(true)

        initView(rootView)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_videocap) {

            // Without a selected device, the item shows a toast and returns false instead of
            // starting the mirror activity.
            if (adbDeviceHolder?.getDevice() == null) {
                Toast.makeText(context, context?.getString(R.string.err_no_device_selected), Toast.LENGTH_SHORT).show()
                return false
            }

            val intent = Intent(context, ScreenMirrorActivity::class.java)
            intent.putExtra("key.android.device", adbDeviceHolder?.getDevice())
            startActivity(intent)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(screencapReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume to pick up screenshots saved while the fragment was paused.
        loadFileList()
        registerScreencapReceiver()
    }


    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Resets only the stored query when the menu is hidden; the shown list is not rebuilt
        // here.
        if (!menuVisible) {
            filterStr = ""
        }
    }

}
