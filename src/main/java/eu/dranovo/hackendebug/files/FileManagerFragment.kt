/*
 * Lets the user browse and manage the file system of a connected device by sending each action to
 * FileManagerService as an Intent. Actions include listing, pull, push, remove, copy or cut and
 * paste, rename, mkdir, zip, extract and permission changes, and the current device is attached
 * when one is known. Results come back as broadcasts to a single receiver, which hides progress
 * dialogs, shows errors and usually requests a fresh listing. Listing replies, possibly split into
 * chunks, collect in an unfiltered list. A background rebuild filters and sorts that list into the
 * one the RecyclerView adapter shows. Files the app cannot read directly are first copied to a
 * cache directory by FileCacheService and pushed from there, and that cache is deleted after a
 * push or pull.
 */
package eu.dranovo.hackendebug.files

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.launch
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.Snackbar.LENGTH_LONG
import com.google.android.material.snackbar.Snackbar.LENGTH_SHORT
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.commands.ShellActivity
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.CreateDialog
import eu.dranovo.hackendebug.utils.DownloadDialog
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.registerMultipleFileSearchResult
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ProgressDialog.CancelListener, so cancelling any progress dialog this fragment shows
 * stops FileManagerService through onCancel.
 */
class FileManagerFragment : Fragment(), ProgressDialog.CancelListener {

    companion object {
        internal const val TAG = "FileManagerFragment"
        /**
         * Builds the cache folder path by appending SYNC_DIR_NAME to the app cache dir, giving
         * e.g. "<cacheDir>/file_tmp". requestSync copies files into it and tryCleanupFileCacheDir
         * deletes it recursively.
         */
        fun getFileCacheDir(context: Context): String {
            return context.cacheDir.absolutePath + "/" + SYNC_DIR_NAME
        }

        /**
         * Sent as the request code with every cache copy; the receiver pushes the copied files
         * only when the finished broadcast carries this same string.
         */
        val CODE_COPIED_PUSH_FILES_TO_CACHE = "code.copied.push.files.to.cache"
        val ACTION_SHOW_MKDIR = "bugjaeger.action.show.mkdir"

        /**
         * Target-fragment and progress-dialog request codes that onActivityResult dispatches on,
         * so their values must stay distinct from one another.
         */
        private const val CONFIRMATION_DIALOG_DISMISSED_CODE = 6668
        private const val CODE_PERMISSION_DIALOG = 6669
        private const val DOWNLOAD_DIALOG_DISMISSED_CODE = 6670
        private const val CREATE_DIALOG_DISMISSED_CODE = 5552
        private const val CODE_LOADING_FILES = 4789

        /**
         * Passed to requestPermissions; onRequestPermissionsResult uses them to choose the toast
         * text and to decide whether to open the file picker.
         */
        private const val PUSH_PERMISSION_REQ_CODE = 3456
        private const val PULL_PERMISSION_REQ_CODE = 3457

        private const val PUSH_REQUEST_CODE = 1265

        val SYNC_DIR_NAME = "file_tmp"

        // key to store shared preferences
        val KEY_FILES_FRAGMENT_CURRENT_PATH = "key.file.fragment.current.dir"
        /**
         * Sort settings are stored in their own preferences file under these three keys by
         * saveSortPreferences and read back by loadSortPreferences.
         */
        private const val MAX_PATH_SUGGESTIONS = 20
        private const val SORT_PREFS = "file_manager_sort"
        private const val KEY_SORT_FIELD = "field"
        private const val KEY_SORT_DESCENDING = "descending"
        private const val KEY_SORT_DIRECTORIES_FIRST = "directories_first"
    }

    /**
     * The sort field is persisted by ordinal, and showSortDialog maps its label array and the
     * chosen list index straight onto this order, so entries must not be reordered without
     * matching both.
     */
    private enum class SortField {
        NAME,
        MODIFIED,
        SIZE,
        TYPE
    }

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var listRv: RecyclerView? = null
    private var ibRoot: ImageButton? = null
    private var ibDirUp: ImageButton? = null
    private var tvPath: AutoCompleteTextView? = null
    private var pasteMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * The suggestions adapter wraps pathSuggestions directly, so changing that list and calling
     * notifyDataSetChanged is enough to update the dropdown.
     */
    private var suggestionsAdapter: ArrayAdapter<String>? = null
    private var layoutManager: FixLinearLayoutManager? = null
    private var adapter: FileManagerAdapter? = null

    /**
     * Same list instance the FileManagerAdapter was built with; it is only cleared and refilled,
     * never reassigned, so the adapter keeps seeing the current contents.
     */
    private val listItems = ArrayList<FileInfo>()
    /**
     * Every entry received for the current directory, including all appended chunks, before
     * filtering and sorting; rebuildDisplayedList derives listItems from a copy of it.
     */
    private val unfilteredListItems = ArrayList<FileInfo>()
    private val pathSuggestions = ArrayList<String>()

    /**
     * Refreshed from adbDeviceHolder before almost every service request; may be null when no
     * holder or device is known.
     */
    private var currentDevice: AndroidDevice? = null
    @Volatile private var adbDeviceHolder: AdbDeviceHolder? = null

    /**
     * Set from the directory echoed back by the listing reply in showFiles, not when a listing is
     * requested, so it names the directory currently on screen. It is also set on bookmark
     * selection and when the view is created.
     */
    private var currentDir: String? = "/"

    /**
     * After onCut or onCopy, at most one of these holds a path; a blank value means nothing is
     * pending for paste.
     */
    private var cutPath = ""
    private var copyPath = ""

    /**
     * In-memory bookmark list; it is changed on the main thread and then written out as a string
     * set under DIR_BOOKMARK_PREFS.
     */
    internal var bookmarkedDirectories = ArrayList<String>()
    private val DIR_BOOKMARK_PREFS = "bookmarked_dirs"

    /**
     * Filter and sort inputs read by rebuildDisplayedList; changing any of them has no visible
     * effect until that method runs again.
     */
    private var filterStr: String = ""
    private var sortField: SortField = SortField.NAME
    private var sortDescending = false
    private var sortDirectoriesFirst = true
    /**
     * Holds the pending rebuild so a newer rebuild can cancel it before it overwrites listItems
     * with stale results.
     */
    private var rebuildListJob: Job? = null
    private val mtx = Any()

    /**
     * Opens a multi-file picker for any MIME type and receives the chosen URIs for pushing into
     * currentDir.
     */
    private val onPushFilesSelectedLauncher: ActivityResultLauncher<Unit> = registerMultipleFileSearchResult(
            this,
            "*/*"
    ) { list ->
        Log.d(TAG, "onPushFilesSelectedLauncher")
        // An empty result, e.g. when the picker is dismissed, only logs an error.
        if (list.isNotEmpty()) {
            Log.d(TAG, "Files selected for push: ${list.size}")
            val validFiles = arrayListOf<String>()
            list.forEach { uri ->
                Log.d(TAG, "Selected uri: $uri")
                // keep only files that can be read directly
                val path = Utils.getPath(requireContext(), uri)
                // URIs that Utils.getPath cannot resolve to a file path, or whose file is
                // unreadable, are left out of validFiles.
                if (path != null) {
                    val canRead = File(path).canRead()
                    if (canRead)
                        validFiles.add(path)
                }
            }
            // Direct push happens only when every URI resolved to a readable path; e.g. 3 selected
            // with 2 readable sends all 3 URIs through the cache copy, not just the unreadable
            // one.
            if (validFiles.size == list.size) // all files readable, push them directly
                requestPush(validFiles, currentDir)
            else // copy the files to the cache first
                requestSync(list, currentDir!!)
        } else {
            Log.e(TAG, "No files selected for push!")
        }
    }

    /**
     * Local broadcast receiver registered in onResume; an ACTION_SHOW_MKDIR broadcast from
     * elsewhere opens the create-folder dialog here.
     */
    internal var mkdirReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_SHOW_MKDIR) {
                showMkdir()
            }
        }
    }

    /**
     * Central handler for FileManagerService and FileCacheService results; each branch matches one
     * action and most end by hiding the progress dialog and relisting currentDir.
     */
    internal var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action!!
            Log.d(TAG, "Received action $action")
            // A listing reply may be one chunk of a larger directory; KEY_NEXT_CHUNKED true means
            // the entries are appended to what was received before instead of replacing it.
            if (action == FileManagerService.ACTION_LIST_FILES_RESULT) {

                val error = intent.getStringExtra("key.error")
                if (error == null) {
                    val fileList: ArrayList<FileInfo>? =
                        intent.getParcelableArrayListExtra(FileManagerService.KEY_FILE_LIST)
                    val currentDir = intent.getStringExtra(FileManagerService.KEY_CURRENT_DIR)!!
                    // A reply without an error but also without a list only stops the refresh
                    // spinner and leaves the shown entries unchanged.
                    if (fileList == null) {
                        Log.d(TAG, "file list is null")
                        swipeRefreshLayout?.isRefreshing = false
                    } else {
                        Log.d(
                            TAG,
                            "tst files - received << : ${fileList.size} (appendChunk=${
                                intent.getBooleanExtra(
                                    FileManagerService.KEY_NEXT_CHUNKED,
                                    false
                                )
                            }"
                        )
                        showFiles(
                            fileList,
                            currentDir,
                            intent.getBooleanExtra(FileManagerService.KEY_NEXT_CHUNKED, false)
                        )
                    }
                } else {
                    // Listing errors stop the spinner and show the message from "key.error"
                    // through the error_x format string.
                    swipeRefreshLayout?.isRefreshing = false
                    requireView().let {
                        Snackbar.make(
                            it, getString(
                                R.string.error_x,
                                error
                            ), LENGTH_SHORT
                        ).show()
                    }
                }
            } else if (action == FileManagerService.ACTION_REMOVED_FILE) {
                // Successful removal relists the current directory so the deleted entry
                // disappears; failures only show the error.
                val error = intent.getStringExtra("key.error")
                if (error == null) {
                    requestFileList(currentDir)
                } else {
                    requireView().let {
                        Snackbar.make(
                            it, getString(
                                R.string.error_x,
                                error
                            ), LENGTH_SHORT
                        ).show()
                    }
                }
            } else if (action == FileManagerService.ACTION_PULLED_FILE) {
                // Any exception while handling a pulled file is logged rather than allowed to
                // escape the receiver.
                try {
                    processPulledFile(intent)
                } catch (ex: Exception) {
                    logException(ex)
                }
            } else if (action == FileManagerService.ACTION_PUSHED_FILE) {
                // Push replies hide the progress dialog shown by requestPush or requestSync before
                // anything else.
                ProgressDialog.hide(this@FileManagerFragment)
                Analytics.logAnalyticsEvent(this@FileManagerFragment.context, "push_file")
                // refresh the list after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        requestFileList(currentDir)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 200)

                // The push reply may carry an error text even on this path; it is shown only when
                // it has non-whitespace content.
                val error = intent.getStringExtra("key.error")
                // show message if some
                if (error != null && error.trim { it <= ' ' }.isNotEmpty())
                    Snackbar.make(requireView(), error, LENGTH_LONG).show()

                // Deletes the cache folder filled by requestSync, so cached copies do not survive
                // a push.
                tryCleanupFileCacheDir()
            } else if (action == FileManagerService.ACTION_MADE_DIR) {
                ProgressDialog.hide(this@FileManagerFragment)
                requestFileList(currentDir)
                val error = intent.getStringExtra("key.error")
                // show message if some
                if (error != null && error.trim { it <= ' ' }.isNotEmpty())
                    Snackbar.make(requireView(), error, LENGTH_LONG).show()
            } else if (action == FileManagerService.ACTION_CHANGE_PERMISSIONS_RESULT) {
                ProgressDialog.hide(this@FileManagerFragment)
                // The permission dialog's outcome arrives in "key.result", which is shown as a
                // snackbar only when it is non-blank.
                if (intent.hasExtra("key.result")) {
                    val error = intent.getStringExtra("key.result")
                    if (!error.isNullOrBlank())
                        Snackbar.make(
                            swipeRefreshLayout!!.rootView,
                            error,
                            LENGTH_LONG
                        ).show()
                }
            } else if (action == FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE) {
                val code = intent.getStringExtra(FileCacheService.KEY_REQUEST_CODE)
                // Only cache copies started by requestSync are handled; the result list holds the
                // cached file paths and "key.extra" the target directory that requestSync stored.
                if (code == CODE_COPIED_PUSH_FILES_TO_CACHE) {
                    val filesToPush: ArrayList<String> =
                        intent.getStringArrayListExtra("key.result")!!
                    val destDir: String? =
                        intent.getStringExtra("key.extra")
                    requestPush(filesToPush, destDir) // request push of files to dest dir
                }
            } else if (action == FileManagerService.ACTION_PASTED || action == FileManagerService.ACTION_EXTRACTED ||
                action == FileManagerService.ACTION_ZIPPED) {
                // hide progress
                ProgressDialog.hide(this@FileManagerFragment)
                // Paste, extract and zip replies share this branch: an error is shown if present,
                // and the directory is relisted either way.
                if (intent.hasExtra("key.error")) {
                    val error: String? =
                        intent.getStringExtra("key.error")
                    if (error != null) {
                        Snackbar.make(swipeRefreshLayout!!.rootView, error, LENGTH_LONG).show()
                    }
                }
                requestFileList(currentDir)
            }
        }
    }

    /**
     * Pull entry point from a list row: asks for storage permission first when Utils says it is
     * needed, otherwise opens the download dialog for that entry.
     */
    private val pullListener = FileActionListener {
        if (Utils.needsStoragePermission(context))
            requestPullStoragePermission()
        else
            showDownloadDialog(it!!)}
    /**
     * Opens the permission dialog for the tapped entry, passing the entry and a device; the dialog
     * result returns to onActivityResult under CODE_PERMISSION_DIALOG.
     */
    private val permissionsListener = FileActionListener {
        val dialog = FilePermissionDialog()
        val args = Bundle()
        args.putParcelable(FileManagerService.KEY_FILE, it)
        // Falls back to the previously known device when no holder is attached.
        currentDevice = if (adbDeviceHolder == null) currentDevice else adbDeviceHolder!!.device
        args.putParcelable("key.android.device", currentDevice)
        dialog.arguments = args
        // The isAdded and isVisible check guards against showing the same dialog fragment twice.
        if (!dialog.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(this@FileManagerFragment, CODE_PERMISSION_DIALOG)
            dialog.show(requireFragmentManager())
        }
    }

    /**
     * Removal asks for confirmation first; the entry rides along in the dialog so onActivityResult
     * can read it back and start ACTION_REMOVE_FILE.
     */
    private val removeListener = FileActionListener {
        val confirmationDialog = ConfirmationDialog.create(
            "", "Remove  " +
                    it.name + "?", it
        )
        if (!confirmationDialog.isAdded && !confirmationDialog.isVisible) {
            confirmationDialog.setTargetFragment(
                this@FileManagerFragment,
                CONFIRMATION_DIALOG_DISMISSED_CODE
            )
            confirmationDialog.show(fragmentManager)
        }
    }

    /**
     * Taps on files do nothing here; a tapped directory is listed, and for a symlinked directory
     * its linksTo target is listed instead of the link path.
     */
    private val clickListener = FileActionListener {
        if (it.isDirectory){
            val target = it.linksTo ?: it.fullPath
            requestFileList(target)
        }
    }

    /**
     * Keeps, in place, only entries whose name contains the filter regardless of case; e.g. filter
     * "DOC" keeps "mydoc.txt" and drops "a.png". A null or empty filter leaves the list untouched.
     */
    internal fun applyFilter(fileInfoList: MutableList<FileInfo>, filter: String?) {
        if (!filter.isNullOrEmpty()) {
            val filteredList: MutableList<FileInfo> = ArrayList(fileInfoList.size)
            for (fileInfo in fileInfoList) {

                if (fileInfo.name.lowercase().contains(filter.lowercase())) {
                    filteredList.add(fileInfo)
                }
            }
            fileInfoList.clear()
            fileInfoList.addAll(filteredList)
        }
    }

    /**
     * Puts the path on the clipboard with backslash escapes removed and confirms with a snackbar;
     * a missing clipboard service skips the copy but the snackbar still shows.
     */
    private fun copyRemotePath(path: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(
            ClipData.newPlainText(
                getString(R.string.path),
                decodeLegacyEscapedPath(path)
            )
        )
        requireView().let {
            Snackbar.make(it, R.string.path_copied, LENGTH_SHORT).show()
        }
    }

    /**
     * Drops a backslash only when it precedes one of the listed characters and keeps the following
     * character. For example, "My\ File\(1\)" becomes "My File(1)" and "a\\b" becomes "a\b". "a\x"
     * and a trailing lone backslash stay unchanged.
     */
    private fun decodeLegacyEscapedPath(path: String): String {
        val output = StringBuilder(path.length)
        var index = 0
        while (index < path.length) {
            if (path[index] == '\\' && index + 1 < path.length && "\\()*+?\"'&#/ \t\r\n".contains(path[index + 1])) {
                output.append(path[index + 1])
                index += 2
            } else {
                output.append(path[index])
                index += 1
            }
        }
        return output.toString()
    }

    /**
     * Builds the list ordering. When directoriesFirst is set, directories always precede files
     * regardless of direction. Otherwise the chosen field decides, descending negates it, and
     * equal keys fall back to ascending name.
     */
    private fun fileComparator(
        field: SortField,
        descending: Boolean,
        directoriesFirst: Boolean
    ): Comparator<FileInfo> {
        return Comparator { left, right ->
            if (directoriesFirst && left.isDirectory != right.isDirectory) {
                if (left.isDirectory) -1 else 1
            } else {
                val result = when (field) {
                    SortField.NAME -> left.name.compareTo(right.name)
                    // Modified times are compared as text, with null as the empty string, so a
                    // null timestamp sorts before any set one in ascending order.
                    SortField.MODIFIED -> (left.modified ?: "").compareTo(right.modified ?: "")
                    SortField.SIZE -> fileSize(left).compareTo(fileSize(right))
                    SortField.TYPE -> fileType(left).compareTo(fileType(right))
                }
                // Only the field result is negated; the name tie-breaker stays ascending, e.g. two
                // 0-byte files "a" and "b" keep "a" first even in descending order.
                val directed = if (descending) -result else result
                // Name comparison is String.compareTo, which is case-sensitive, so "Zeta" sorts
                // before "alpha".
                if (directed != 0) directed else left.name.compareTo(right.name)
            }
        }
    }

    /**
     * Parses the trimmed size text as a Long; null or non-numeric sizes give -1, so they sort
     * before empty files when ascending.
     */
    private fun fileSize(fileInfo: FileInfo): Long {
        return fileInfo.size?.trim()?.toLongOrNull() ?: -1L
    }

    /**
     * Uses the lowercased text after the last dot as the type, e.g. "Backup.TAR.GZ" gives "gz".
     * Directories and names without a dot both give "", so they group together.
     */
    private fun fileType(fileInfo: FileInfo): String {
        if (fileInfo.isDirectory) return ""
        return fileInfo.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    }

    /**
     * Binds the views and wires their listeners; called from onCreateView before the view is
     * returned, so all later view fields are non-null once it has run.
     */
    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        // Pull-to-refresh stops any running service first and then relists the current directory.
        swipeRefreshLayout!!.setOnRefreshListener {
            killServiceIfRunning()
            requestFileList(currentDir)
        }

        ibRoot = v.findViewById<View>(R.id.ib_root) as ImageButton
        // Root button always lists "/", after stopping a running service.
        ibRoot!!.setOnClickListener {
            killServiceIfRunning()
            requestFileList("/")
        }

        ibDirUp = v.findViewById<View>(R.id.ib_up) as ImageButton
        // Lists the parent of currentDir; requestFileList adds the trailing slash. A null
        // currentDir or a path with no parent throws, which is caught and printed.
        ibDirUp!!.setOnClickListener {
            try {
                killServiceIfRunning()
                requestFileList(File(currentDir!!).parentFile.absolutePath)
            } catch (ex: Exception){
                ex.printStackTrace()
            }
        }

        tvPath = v.findViewById<View>(R.id.atv_path) as AutoCompleteTextView
        // The path field is made focusable only once touched, and loses focusability again when
        // focus leaves, so it does not grab focus on its own.
        tvPath!!.setOnTouchListener { _, _ ->
            tvPath!!.setFocusable(true)
            tvPath!!.setFocusableInTouchMode(true)
            false
        }
        tvPath!!.setOnFocusChangeListener { _, hasFocus ->
            tvPath!!.setFocusable(hasFocus)
            tvPath!!.setFocusableInTouchMode(hasFocus)
            // Leaving the field with text in it lists whatever was typed there.
            if(!hasFocus) {
                if (tvPath!!.length() > 0) {
                    val dir = "" + tvPath!!.text
                    requestFileList(dir)
                    Log.d(TAG, "trying to list files in $dir")
                }
            }
            tvPath!!.setCursorVisible(hasFocus)
        }

        tvPath!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Enter and the common IME actions count as submit; the field loses focus, a
                // non-blank path is listed and the keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    tvPath!!.clearFocus()

                    // list the entered path if there is one
                    if (tvPath!!.text.isNotBlank())
                        requestFileList(tvPath!!.text.toString())
                    Utils.hideSoftKeyboard(context, view)
                    return true
                }
                return false
            }
        })

        suggestionsAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            pathSuggestions
        )
        // Suggestions from pathSuggestions appear once two characters have been typed.
        tvPath!!.setThreshold(2)
        tvPath!!.setAdapter(suggestionsAdapter)

        val ibBookmark = v.findViewById<ImageButton>(R.id.ib_bookmark)
        ibBookmark.setOnClickListener {
            showBookmarksDialog()
        }

        listRv = v.findViewById<View>(R.id.rv_file_list) as RecyclerView
        listRv!!.setOnTouchListener { _, _ ->
            tvPath!!.setFocusable(false)
            tvPath!!.setFocusableInTouchMode(false)
            listRv!!.requestFocus()
            Utils.hideSoftKeyboard(context, view)
            false
        }

        layoutManager = FixLinearLayoutManager(context)
        listRv!!.layoutManager = layoutManager
        // The adapter gets the shared listItems plus one callback per row action; each lambda
        // forwards the entry's fullPath to the matching fragment method.
        adapter = FileManagerAdapter(listItems, pullListener,
                permissionsListener, removeListener, clickListener,
                { onCut(it.fullPath)},
                { onCopy(it.fullPath)},
                { onExtract(it.fullPath)},
                { onZip(it.fullPath)},
                { onRename(it.fullPath)},
                { copyRemotePath(it.fullPath)},
                { openShellHere(it.fullPath)})
        listRv!!.adapter = adapter
        // Hides the activity's floating button while a finger is down on the list and shows it on
        // release; returning false leaves the touch to the RecyclerView. A host that is not
        // MainActivity throws, which is caught.
        listRv!!.setOnTouchListener { _, event ->
            try {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val mainActivity = (requireActivity() as MainActivity)
                    mainActivity.setFabVisible(false)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    (requireActivity() as MainActivity).setFabVisible(true)
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            return@setOnTouchListener false
        }
        // Scrolling does the same for drags and flings: hidden while dragging, shown again once
        // the list starts settling.
        listRv!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> try {
                        (requireActivity() as MainActivity).setFabVisible(false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> try {
                        (requireActivity() as MainActivity).setFabVisible(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Stops FileManagerService only if Utils reports it running; called before navigation and when
     * a progress dialog is cancelled.
     */
    private fun killServiceIfRunning(){
        val service = Intent(context, FileManagerService::class.java)
        if (Utils.isServiceRunning(requireContext(), FileManagerService::class.java))
            requireContext().stopService(service)
    }

    /**
     * Reads the bookmark set on the IO dispatcher, then replaces the in-memory list on the main
     * thread, so bookmarkedDirectories is only written from the main thread.
     */
    private fun loadBookmarkedDirs() {
        lifecycleScope.launch(Dispatchers.IO) {
            val set = requireContext()
                .getSharedPreferences(DIR_BOOKMARK_PREFS, Context.MODE_PRIVATE)
                .getStringSet("bookmarkedDirectories", emptySet())
                ?: emptySet()

            withContext(Dispatchers.Main) {
                applyLoadedBookmarks(set)
            }
        }
    }

    private fun loadPathSuggestions() {
        suggestionsAdapter!!.notifyDataSetChanged()
    }

    /**
     * Restores the sort settings; a stored ordinal outside the enum, e.g. 7, falls back to NAME.
     * Defaults are name, ascending, directories first.
     */
    private fun loadSortPreferences() {
        val preferences =
            requireContext().getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE)
        val fields = SortField.values()
        val storedField = preferences.getInt(KEY_SORT_FIELD, SortField.NAME.ordinal)
        sortField = fields.getOrElse(storedField) { SortField.NAME }
        sortDescending = preferences.getBoolean(KEY_SORT_DESCENDING, false)
        sortDirectoriesFirst = preferences.getBoolean(KEY_SORT_DIRECTORIES_FIRST, true)
    }

    /**
     * Copy and cut are exclusive: marking a copy clears any pending cut, and the paste menu item
     * becomes visible.
     */
    private fun onCopy(path: String) {
        copyPath = path
        cutPath = ""
        pasteMenuItem?.isVisible = true
        requireView().let {
            Snackbar.make(it, getString(R.string.copy_instruction, File(path).name),
                    LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Marks the entry for a move, clearing any pending copy.
     */
    private fun onCut(path: String) {
        copyPath = ""
        cutPath = path
        pasteMenuItem?.isVisible = true
        requireView().let {
            Snackbar.make(it, getString(R.string.cut_instruction, File(path).name),
                    LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Asks the service to extract the archive at path; the progress dialog stays until the
     * ACTION_EXTRACTED reply hides it.
     */
    private fun onExtract(path: String) {
        Log.d(TAG, "requesting extraction of src=$path")
        val service = Intent(context, FileManagerService::class.java)
        service.action = FileManagerService.ACTION_EXTRACT
        service.putExtra(FileManagerService.KEY_SOURCE, path)

        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)
        requireContext().startService(service)
        ProgressDialog.show(this, getString(R.string.extracting_ellipsis), PUSH_REQUEST_CODE)
    }

    /**
     * Pastes the pending entry into destinationDir under its own file name; with nothing pending
     * only a snackbar is shown.
     */
    private fun onPaste(destinationDir: String) {
        if (cutPath.isBlank() && copyPath.isBlank()) {
            requireView().let {
                Snackbar.make(it, getString(R.string.no_file_for_paste_selected),
                        LENGTH_SHORT
                ).show()
            }
            return
        }

        // Copy wins when both are set; e.g. copyPath "/sdcard/a.txt" pasted into "/data/local/tmp"
        // gives destination "/data/local/tmp/a.txt".
        val src = if (copyPath.isBlank()) cutPath else copyPath
        val dst = File(destinationDir, File(src).name).absolutePath

        requestFileMove(src, dst, copyPath.isNotBlank())
        // A cut is consumed by one paste, while a copy stays pending so the same entry can be
        // pasted again, which is why the paste item stays visible only for copies.
        cutPath = ""
        pasteMenuItem?.isVisible = copyPath.isNotBlank()
        ProgressDialog.show(this, getString(R.string.pushing_to_device), PUSH_REQUEST_CODE)
    }

    /**
     * Shows a rename dialog prefilled with the current file name; confirming hands the typed text
     * to requestRename.
     */
    private fun onRename(path: String) {
        val input = EditText(context)
        input.setText(File(path).name)

        val builder = AlertDialog.Builder(context)
        builder.setView(input)
            .setTitle(getString(R.string.rename_file))
            .setPositiveButton(getString(R.string.rename))
                { dialog, which ->
                    Log.d(TAG, "Renaming to ${input.text}: which=$which")
                    requestRename(path, input.text?.toString() ?: "")
                }
                .setNegativeButton(
                    getString(R.string.but_cancel)
                ) { dialog, which -> Log.d(TAG, "Cancelled") }

        val fileDialog = builder.create()
        val color = ContextCompat.getColor(
            requireContext(),
            R.color.bgSelectedBlue
        )

        // The dialog buttons are only available after show, so the colours are set afterwards and
        // any failure is ignored.
        fileDialog.show() // fileDialog must be shown before setTextColor calls
        try {
            fileDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
            fileDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Asks the service to zip the entry at path; the ACTION_ZIPPED reply hides the progress dialog
     * and relists.
     */
    private fun onZip(path: String) {
        Log.d(TAG, "creating zip src=$path")
        val service = Intent(context, FileManagerService::class.java)
        service.action = FileManagerService.ACTION_ZIP
        service.putExtra(FileManagerService.KEY_SOURCE, path)

        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)
        requireContext().startService(service)
        ProgressDialog.show(this, getString(R.string.flashing_processing), PUSH_REQUEST_CODE)
    }

    /**
     * Opens a shell activity starting in path, using the holder's device or else the last known
     * one.
     */
    private fun openShellHere(path: String) {
        currentDevice = adbDeviceHolder?.device ?: currentDevice
        // A missing device, or one whose device field equals the "No device connected" text, is
        // refused with a snackbar.
        if (currentDevice == null || currentDevice?.device == "No device connected") {
            requireView().let {
                Snackbar.make(
                        it,
                        R.string.cannot_start_shell_connect_device,
                        LENGTH_SHORT
                ).show()
            }
            return
        }

        val intent = Intent(requireContext(), ShellActivity::class.java)
        intent.putExtra("key.android.device", currentDevice)
        intent.putExtra("shell.initial.directory", path)
        startActivity(intent)
    }

    /**
     * Handles a finished pull: logs an analytics event, hides progress and names the destination
     * in a snackbar, then cleans up off the main thread.
     */
    private fun processPulledFile(intent: Intent) {
        Analytics.logAnalyticsEvent(context, "pull_file")
        ProgressDialog.hide(this@FileManagerFragment)
        val dest = intent.getStringExtra(FileManagerService.KEY_DESTINATION)
        requireView().let {
            Snackbar.make(it, getString(R.string.pulled_file_x, dest), LENGTH_LONG).show()
        }
        // post-process the pulled file in the background
        lifecycleScope.launch(Dispatchers.IO) {
            handlePulledFile(dest, this@FileManagerFragment)
        }

        // A pull error, when present and non-blank, replaces the destination snackbar with the
        // error text.
        val error = intent.getStringExtra("key.error")
        // show message if some
        if (error != null && error.trim { it <= ' ' }.isNotEmpty())
            Snackbar.make(requireView(), error, LENGTH_LONG).show()
    }

    /**
     * Recomputes the displayed list from unfilteredListItems using the current filter and sort
     * settings.
     */
    private fun rebuildDisplayedList() {
        rebuildListJob?.cancel()
        // Copies the source list and settings on the main thread, so the background work never
        // reads fields that a later chunk or setting change may modify.
        val source = ArrayList(unfilteredListItems)
        val filterToApply = filterStr
        val sortedField = sortField
        val sortedTypeDescending = sortDescending
        val directoriesFirst = sortDirectoriesFirst
        val comparator = fileComparator(sortedField, sortedTypeDescending, directoriesFirst)
        // Tied to the view lifecycle, so the rebuild is cancelled when the view is destroyed;
        // cancelling an older job keeps a stale result from replacing a newer one.
        rebuildListJob = viewLifecycleOwner.lifecycleScope.launch {
            // Filtering and sorting run on Dispatchers.Default; the result is applied back on the
            // main thread, where the adapter is notified.
            val rebuilt = withContext(Dispatchers.Default) {
                displayedItems(source, filterToApply, comparator)
            }
            listItems.clear()
            listItems.addAll(rebuilt)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Device connect and disconnect broadcasts go through regRec, and device selection comes
     * through LocalBroadcastManager; unregisterDeviceChangeReceivers undoes both.
     */
    private fun registerDeviceChangeReceivers() {
        val filterADBDeviceChange = IntentFilter()
        filterADBDeviceChange.addAction("action.adb.device.connected")
        filterADBDeviceChange.addAction("action.adb.device.disconnected")
        regRec(requireContext(), deviceChangeReceiver, filterADBDeviceChange)

        val filterDeviceSelected = IntentFilter("bugjaeger.action.device.selected")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                deviceSelectedReceiver, filterDeviceSelected
        )
    }

    /**
     * Ignored while the fragment is not visible. On connect, the list is reloaded only when the
     * holder now reports a different device than the one last used.
     */
    private val deviceChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isVisible)
                return
            val action = intent.action!!
            Log.d(TAG, "Device change detected $action")
            if (action == "action.adb.device.connected") {
                val newDevice = adbDeviceHolder?.device
                if (newDevice != currentDevice) {
                    currentDevice = newDevice
                    requestFileList(currentDir)
                }
            } else if (action == "action.adb.device.disconnected") {
                // nothing to do on disconnect
            }
        }


    }

    /**
     * Any device selection relists the current directory while the fragment is visible.
     */
    private val deviceSelectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isVisible)
                return
            requestFileList(currentDir)
        }
    }

    /**
     * Subscribes the central receiver to every service result action; called from onResume and
     * paired with the unregister in onPause.
     */
    private fun registerFileManagerReceiver(){
        val filter = IntentFilter()
        filter.addAction(FileManagerService.ACTION_LIST_FILES_RESULT)
        filter.addAction(FileManagerService.ACTION_PROCESSING_STARTED)
        filter.addAction(FileManagerService.ACTION_PROCESSING_FINISHED)
        filter.addAction(FileManagerService.ACTION_SERVICE_FINISHED)
        filter.addAction(FileManagerService.ACTION_REMOVED_FILE)
        filter.addAction(FileManagerService.ACTION_PULLED_FILE)
        filter.addAction(FileManagerService.ACTION_PUSHED_FILE)

        filter.addAction(FileManagerService.ACTION_PASTED)
        filter.addAction(FileManagerService.ACTION_EXTRACTED)
        filter.addAction(FileManagerService.ACTION_ZIPPED)
        filter.addAction(FileManagerService.ACTION_MADE_DIR)

        filter.addAction(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE)
        filter.addAction(FileManagerService.ACTION_CHANGE_PERMISSIONS_RESULT)

        regRec(requireContext(), receiver, filter)
    }

    /**
     * Removes the bookmark on the main thread first, then writes the whole updated list as a
     * string set from the IO dispatcher.
     */
    private fun removeBookmark(dir: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                removeBookmarkEntry(dir)
            }
            requireContext().getSharedPreferences(DIR_BOOKMARK_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet("bookmarkedDirectories", linkedSetOf(*bookmarkedDirectories.toTypedArray()))
                .apply()
        }
    }

    /**
     * Starts a listing for path and shows the refresh spinner; currentDir changes only when the
     * reply arrives in showFiles.
     */
    private fun requestFileList(path: String?) {
        swipeRefreshLayout?.isRefreshing = true
        val service = Intent(requireContext(), FileManagerService::class.java)
        Log.d(TAG, "requesting file list for ${path!!}")
        service.action = FileManagerService.ACTION_LIST_FILES

        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra(
                "key.android.device",
                currentDevice
            )
        // The service always gets a trailing slash, e.g. "/sdcard" is sent as "/sdcard/" and "/"
        // stays "/".
        service.putExtra(FileManagerService.KEY_CURRENT_DIR, if (path.endsWith("/")) path else "$path/")
        tryStartServiceForListing(service)
    }

    /**
     * Copy and move share this request; makeCopy chooses between ACTION_COPY_PASTE and
     * ACTION_CUT_PASTE, and rename also uses the move form.
     */
    private fun requestFileMove(srcPath: String, destPath: String, makeCopy: Boolean) {
        val action = if (makeCopy) FileManagerService.ACTION_COPY_PASTE else FileManagerService.ACTION_CUT_PASTE
        Log.d(TAG, "requesting $action src=$srcPath dest=$destPath")
        val service = Intent(context, FileManagerService::class.java)
        service.action = action
        service.putExtra(FileManagerService.KEY_SOURCE, srcPath)
        service.putExtra(FileManagerService.KEY_DESTINATION, destPath)

        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)
        requireContext().startService(service)
    }

    /**
     * Stops any running service first, then asks it to create the folder inside currentDir.
     */
    private fun requestMkdir(name: String) {
        val service = Intent(context, FileManagerService::class.java)
        if (Utils.isServiceRunning(requireContext(), FileManagerService::class.java))
            requireContext().stopService(service)

        service.action = FileManagerService.ACTION_MAKE_DIR
        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)
        // Joins with a single slash, e.g. currentDir "/sdcard" and name "new" give "/sdcard/new",
        // while "/sdcard/" gives the same.
        service.putExtra(FileManagerService.KEY_DIR, currentDir + (if (currentDir!!.endsWith("/")) "" else "/") +
                name)
        requireContext().startService(service)
    }

    /**
     * Pulls source from the device into the local destination chosen in the download dialog; the
     * ACTION_PULLED_FILE reply is handled by processPulledFile.
     */
    private fun requestPull(source: String, destination: String) {
        val service = Intent(context, FileManagerService::class.java)
        Log.d(TAG, "tst files fix - requesting pull: $source into $destination")

        service.action = FileManagerService.ACTION_PULL_FILE
        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)
        service.putExtra(FileManagerService.KEY_SOURCE, source)
        service.putExtra(FileManagerService.KEY_DESTINATION, destination)
        requireContext().startService(service)
        Log.d(TAG, "tst files fix - requested pull: $source into $destination")
    }

    private fun requestPullStoragePermission() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PULL_PERMISSION_REQ_CODE)
    }

    /**
     * Pushes local paths into destination on the device; source may be the direct paths from the
     * picker or the cached copies from FileCacheService.
     */
    private fun requestPush(source: ArrayList<String>?, destination: String?) {
        Log.d(TAG, "requesting push of ${source?.size} files to $destination")
        val service = Intent(context, FileManagerService::class.java)
        service.action = FileManagerService.ACTION_PUSH_FILE
        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null)
            service.putExtra("key.android.device", currentDevice)

        service.putExtra(FileManagerService.KEY_SOURCE, source)
        service.putExtra(FileManagerService.KEY_DESTINATION, destination)
        requireContext().startService(service)
        ProgressDialog.show(this, getString(R.string.pushing_to_device), PUSH_REQUEST_CODE)
        Log.d(TAG, "Push requested...waiting for result")
    }

    private fun requestPushStoragePermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PUSH_PERMISSION_REQ_CODE)
    }

    /**
     * Renames by moving the entry to newName inside its own parent; an empty name only shows a
     * snackbar.
     */
    private fun requestRename(originalFullPath: String, newName: String) {
        if (newName.isEmpty()) {
            requireView().let {
                Snackbar.make(it, getString(R.string.no_valid_filename),
                        LENGTH_SHORT
                ).show()
            }
            return
        }
        // For example, "/sdcard/a.txt" renamed to "b.txt" is moved to "/sdcard/b.txt".
        val dst = File(File(originalFullPath).parentFile, newName).absolutePath
        requestFileMove(originalFullPath, dst, false)
        ProgressDialog.show(this, getString(R.string.preparing_ellipsis), PUSH_REQUEST_CODE)
    }

    /**
     * Adds the bookmark on the main thread, skipping duplicates, then persists the whole list from
     * the IO dispatcher.
     */
    private fun saveBookmark(dir: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                saveBookmarkEntry(dir)
            }
            requireContext().getSharedPreferences(DIR_BOOKMARK_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet("bookmarkedDirectories", linkedSetOf(*bookmarkedDirectories.toTypedArray()))
                .apply()
        }
    }

    private fun savePathSuggestions() {
    }

    /**
     * Stores the sort field by ordinal, matching what loadSortPreferences reads back.
     */
    private fun saveSortPreferences() {
        requireContext().getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SORT_FIELD, sortField.ordinal)
            .putBoolean(KEY_SORT_DESCENDING, sortDescending)
            .putBoolean(KEY_SORT_DIRECTORIES_FIRST, sortDirectoriesFirst)
            .apply()
    }

    /**
     * Shares the currently displayed entries as plain text, so an active filter and the chosen
     * order carry into the shared list.
     */
    private fun share() {
        try {
            val builder = StringBuilder()
            builder.append("${"Contents of $currentDir:\n"}")
            for (i in listItems) {
                // One tab-separated line per entry: permission, owner, group, modified time and
                // full path, plus "-> target" for links.
                builder.append("${i.permission}\t${i.owner}\t${i.group}\t${i.modified}\t${i.fullPath}${if (i.linksTo == null) "" else "\t-> ${i.linksTo}"}\n")
            }
            builder.append(
                    "\n" + getString(
                                    R.string.share_msg_footer_filelist
                            )
            )
            // The subject ends with the last path segment of currentDir; for "/" that segment is
            // empty, leaving just the subject text.
            val title =
                (getString(R.string.share_msg_subject_filelist)) + File(
                    currentDir!!
                ).name
            Utils.share(
                    requireContext(), title, builder.toString()
            )
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            logException(ex)
        }

    }

    /**
     * Lists the bookmarks for quick navigation and offers to add or remove the current directory
     * depending on whether it is already bookmarked.
     */
    private fun showBookmarksDialog() {
        val builder = AlertDialog.Builder(context)
            .setTitle(getString(R.string.bookmarks))

        if (bookmarkedDirectories.isEmpty()) {
            builder.setMessage(R.string.no_bookmarks)
        } else {
            builder.setSingleChoiceItems(
                    bookmarkedDirectories.toTypedArray<CharSequence>(),
                    -1,
                    { dialog, which ->
                        Log.d(TAG, "Selected path = $which")
                        val dir = bookmarkedDirectories.getOrNull(which)
                        if (dir != null)
                            // The chosen bookmark becomes currentDir right away, before the
                            // listing reply arrives.
                            requestFileList(dir.also { currentDir = it })
                        dialog.dismiss()
                    })
        }

        if (bookmarkedDirectories.contains(currentDir))
            builder.setPositiveButton(getString(R.string.remove_dir_from_bookmarks)) { _, _ ->
                Log.d(TAG, "Adding curent dir $currentDir to bookmarks")
                currentDir?.let { removeBookmark(it) }
            }
        else
            builder.setPositiveButton(getString(R.string.add_dir_to_bookmarks)) { _, _ ->
                Log.d(TAG, "Adding curent dir $currentDir to bookmarks")
                currentDir?.let { saveBookmark(it) }
            }

        builder.setNegativeButton(getString(R.string.but_close)) { dialog, which -> Log.d(TAG, "Cancelled") }

        val dialog = builder.create()
        val color = ContextCompat.getColor(
            requireContext(),
            R.color.bgSelectedBlue
        )
        // Buttons can only be looked up once the dialog is shown, so colouring happens after show.
        dialog.show() // fileDialog must be shown before setTextColor calls
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
        } catch (ex: Exception) {
            // ignored
        }
    }

    /**
     * Applies a listing reply: a new listing replaces the collected entries, while a chunk is
     * appended to them. The displayed list is then rebuilt and the path field updated.
     */
    private fun showFiles(
        fileInfos: ArrayList<FileInfo>,
        dir: String,
        appendToExisting: Boolean = false
    ) {
        Log.d(TAG, "recived file list of size: ${fileInfos.size}")
        if (!appendToExisting)
            unfilteredListItems.clear()
        unfilteredListItems.addAll(fileInfos)

        rebuildDisplayedList()
        Log.d(TAG, "tst files - total files listed: ${listItems.size}")
        // The directory comes from the reply, so the path field shows the normalised path with its
        // trailing slash.
        currentDir = dir
        tvPath!!.setText(currentDir)
        swipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * Lets the user pick field, direction and directories-first; the label order must follow
     * SortField because the chosen index is used as an ordinal.
     */
    private fun showSortDialog() {
        val fields = arrayOf<CharSequence>(
            getString(R.string.sort_name),
            getString(R.string.sort_modified),
            getString(R.string.sort_size),
            getString(R.string.sort_type)
        )
        val selected = sortField.ordinal
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels for side padding, e.g. 40 px at density 2.0.
            val horizontalPadding = (20 * resources.displayMetrics.density).toInt()
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
        }
        val descendingBox = CheckBox(requireContext()).apply {
            text = getString(R.string.sort_descending)
            isChecked = sortDescending
        }
        val directoriesFirstBox = CheckBox(requireContext()).apply {
            text = getString(R.string.sort_directories_first)
            isChecked = sortDirectoriesFirst
        }
        content.addView(descendingBox)
        content.addView(directoriesFirstBox)

        // The choice is kept locally until OK, so cancelling leaves the current sort untouched.
        var selectedField = selected
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sort_by)
            .setSingleChoiceItems(fields, selected) { _, which -> selectedField = which }
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                sortField = SortField.values()[selectedField]
                // On OK the settings are stored first and then the displayed list is rebuilt with
                // them.
                sortDescending = descendingBox.isChecked
                sortDirectoriesFirst = directoriesFirstBox.isChecked
                saveSortPreferences()
                rebuildDisplayedList()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Deletes the cache folder and everything in it; errors such as a missing context are printed
     * and otherwise ignored.
     */
    private fun tryCleanupFileCacheDir() {
        try {
            getFileCacheDir(
                requireContext()
            ).let { dir -> File(dir).deleteRecursively() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * startService can throw, for example when the app may not start services at that moment. On
     * failure the same Intent is retried every 4 seconds on the main looper, with no limit.
     */
    private fun tryStartServiceForListing(i: Intent) {
        try {
            requireContext().startService(i)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
            // some error happened while listing files, try again in 4s
            Handler(Looper.getMainLooper()).postDelayed({
                tryStartServiceForListing(i)
            }, 4000)
        }
    }

    /**
     * Undoes both registrations made in registerDeviceChangeReceivers; called from onPause.
     */
    private fun unregisterDeviceChangeReceivers() {
        requireContext().unregisterReceiver(deviceChangeReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(
                deviceSelectedReceiver
        )
    }

    /**
     * Receives results from the target-fragment dialogs and turns confirmed choices into service
     * requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "activity result = $requestCode")
        // A confirmed removal reads back the FileInfo passed to ConfirmationDialog.create and asks
        // the service to delete it.
        if (requestCode == CONFIRMATION_DIALOG_DISMISSED_CODE) {
            if (resultCode == ConfirmationDialog.ACTION_DISMISS_YES) {
                val item =
                    data!!.getParcelableExtra<FileInfo>("ConfirmationDialog.key.extra")
                val intent = Intent(context, FileManagerService::class.java)
                intent.setAction(FileManagerService.ACTION_REMOVE_FILE)
                intent.putExtra(FileManagerService.KEY_FILE, item)
                currentDevice = adbDeviceHolder?.device
                intent.putExtra("key.android.device", currentDevice)
                requireContext().startService(intent)
            }
        } else if (requestCode == DOWNLOAD_DIALOG_DISMISSED_CODE) {
            // A confirmed download gives the entry and the chosen local path; the pull starts and
            // a progress dialog waits for ACTION_PULLED_FILE.
            if (resultCode == DownloadDialog.ACTION_DISMISS_DOWNLOAD) {
                val item = data!!.getParcelableExtra<Parcelable>(DownloadDialog.KEY_EXTRA) as FileInfo
                val source = item.fullPath
                val dest = data.getStringExtra(DownloadDialog.KEY_PATH)!!
                requestPull(source!!, dest)
                ProgressDialog.show(this, getString(R.string.pulling_from_device), DOWNLOAD_DIALOG_DISMISSED_CODE)
            }
        } else if (requestCode == CREATE_DIALOG_DISMISSED_CODE) {
            // The create dialog returns the folder name under "key.package", which requestMkdir
            // appends to currentDir.
            if (resultCode == CreateDialog.ACTION_CREATE_DIR) {
                val item = data!!.getStringExtra("key.package")
                requestMkdir(item!!)
                ProgressDialog.show(
                        this,
                        getString(R.string.creating_x, item),
                        DOWNLOAD_DIALOG_DISMISSED_CODE
                )
            }
        } else if (requestCode == CODE_LOADING_FILES) {
            // nothing to do
        } else if (requestCode == CODE_PERMISSION_DIALOG) {
            // Closing the permission dialog relists the directory so changed permissions show up.
            requestFileList(currentDir)
        }
    }

    /**
     * Keeps the hosting context as the device holder when it implements AdbDeviceHolder; the
     * service requests read the current device through it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AdbDeviceHolder) {
            synchronized(mtx){
                adbDeviceHolder = context
            }
        }
    }

    /**
     * Goes up one level and returns true, or returns false at "/" so the caller can handle back
     * itself. For example, "/sdcard/Download/" lists "/sdcard/".
     */
    fun onBackPressed(): Boolean {
        try {
            if (currentDir != "/") {
                killServiceIfRunning()
                // File drops the trailing slash, so the parent of "/sdcard/Download/" is
                // "/sdcard"; an exception here falls through to returning false.
                val path = File(currentDir!!).parentFile.absolutePath
                requestFileList(if (path.endsWith("/")) path else "$path/")
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false//just exit
    }

    /**
     * Any cancelled progress dialog stops the service, whatever its code.
     */
    override fun onCancel(cancelCode: Int) {
        killServiceIfRunning()
    }

    /**
     * Inflates the file menu, restores paste visibility from any pending copy or cut, and wires
     * the search view to the filter.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.file_menu, menu)
        Utils.fixSearchViewColor(requireContext(), menu)

        pasteMenuItem = menu.findItem(R.id.action_paste)
        pasteMenuItem?.isVisible = cutPath.isNotBlank() or copyPath.isNotBlank()

        val searchItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        // listener to perform filtering
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView?.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }

            // Each query change stores the filter text and rebuilds the displayed list from the
            // unfiltered entries.
            fun performFiltering(query: String) {
                filterStr = query
                rebuildDisplayedList()
            }
        })
    }

    /**
     * Inflates the layout, restores a pending copy or cut from saved state, and loads sort
     * settings and bookmarks before wiring the views.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.file_manager_fragment, container, false)
        setHasOptionsMenu(true)
        // restore saved instance state if any (e.g. rotation)
        if (savedInstanceState != null) {
            cutPath = savedInstanceState.getString("cutPath", "")
            copyPath = savedInstanceState.getString("copyPath", "")
        }
        // Sort settings must be loaded before the first listing reply is rebuilt, otherwise the
        // defaults would be applied.
        loadSortPreferences()
        loadBookmarkedDirs()
        initView(view!!)

        return view
    }

    /**
     * Handles push, paste, sort and share; every item is also passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_push -> {
                // Push opens the file picker only when no storage permission is needed; otherwise
                // the permission request comes first.
                if (Utils.needsStoragePermission(context))
                    requestPushStoragePermission()
                else
                    onPushFilesSelectedLauncher.launch()
            }

            R.id.action_paste -> {
                // Paste targets the directory currently shown.
                currentDir?.let { onPaste(it) }
            }
            R.id.action_sort -> showSortDialog()
            R.id.action_share -> {
                share()
                Analytics.logAnalyticsEvent(context, "share_file_list")
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregisters every receiver registered in onResume and stores currentDir, which onViewCreated
     * reads back when the last-used path is preferred.
     */
    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mkdirReceiver)
        requireContext().unregisterReceiver(receiver)

        unregisterDeviceChangeReceivers()
        savePathSuggestions()
        PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
            .putString(
                KEY_FILES_FRAGMENT_CURRENT_PATH,
                currentDir ?: "/"
            )
            .apply()
    }

    /**
     * Handles the storage permission answers for push and pull.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PUSH_PERMISSION_REQ_CODE, PULL_PERMISSION_REQ_CODE -> {
                // A missing or denied first result shows a toast naming pull or push.
                if (grantResults.getOrNull(0) != (PackageManager.PERMISSION_GRANTED))
                    Utils.showLongToast(
                            context,
                            if (requestCode == PULL_PERMISSION_REQ_CODE)
                                getString(R.string.no_pull_storage_permission) else
                                getString(R.string.no_push_storage_permission)
                    )
                // For push, the file picker opens after the answer whether or not the permission
                // was granted.
                if (requestCode == PUSH_PERMISSION_REQ_CODE)
                    onPushFilesSelectedLauncher.launch()
            }
        }
    }

    /**
     * Registers the result, device and mkdir receivers, which onPause unregisters, and lists the
     * directory only if nothing is shown yet and the fragment is visible.
     */
    override fun onResume() {
        super.onResume()

        registerFileManagerReceiver()
        registerDeviceChangeReceivers()
        val filter = IntentFilter(ACTION_SHOW_MKDIR)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(mkdirReceiver, filter)

        loadPathSuggestions()
        if (adapter?.itemCount == 0 && isVisible) {
            requestFileList(currentDir)
        }
    }

    /**
     * Saves currentDir and the pending copy or cut; onViewCreated and onCreateView read them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "saving current dir=$currentDir")
        outState.putString("currentDir", currentDir)
        outState.putSerializable("cutPath", cutPath)
        outState.putSerializable("copyPath", copyPath)
    }

    /**
     * Lists currentDir on every start while visible, so the shown contents are refreshed after
     * returning to the screen.
     */
    override fun onStart() {
        super.onStart()
        if(isVisible)
            requestFileList(currentDir)
    }

    /**
     * Chooses the starting directory: the saved one after recreation, otherwise the last used or
     * the custom initial path from the default preferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            currentDir = savedInstanceState.getString("currentDir")
        } else { // launch initial folder not from rotation when view was created
            try {
                val preferences =
                    PreferenceProvider.getDefaultSharedPreferences(
                            requireContext()
                    )
                val defaultChoice = getString(R.string.pref_val_last_selected_path)
                val lastUsedVsCustomKey =
                    getString(
                            R.string.pref_key_files_last_used_vs_custom)
                // The last-used path is chosen when the setting is missing or equals the default
                // value; any other value selects the custom path.
                val showLastUsed =
                        preferences.getString(lastUsedVsCustomKey, defaultChoice) == defaultChoice
                if (showLastUsed) {
                    val recoveredPath = preferences.getString(
                            KEY_FILES_FRAGMENT_CURRENT_PATH, "/"
                    )
                    currentDir = recoveredPath
                } else {
                    val keyFilesCustomInitialPath =
                        getString(
                                R.string.pref_key_files_custom_initial_path)
                    currentDir = preferences.getString(
                            keyFilesCustomInitialPath, "/"
                    )
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                logException(ex)
            }
        }
    }

    /**
     * Starts the service that copies the selected files into the file cache dir, so they can be pushed afterwards.
     * @param uris the selected files for push
     * @param destDir target directory on device
     */
    fun requestSync(uris: ArrayList<Uri>, destDir: String) {
        Log.d(TAG, "Requesting sync")
        try {
            val intent = Intent(context, FileCacheService::class.java)
            intent.action = FileCacheService.ACTION_COPY_TO_CACHE
            // The copy target is always the fragment cache folder, and its old contents are
            // deleted first. The device destination travels in "key.extra" and comes back with the
            // finished broadcast.
            intent.putParcelableArrayListExtra(FileCacheService.KEY_SRC_FILES_URI, uris)
            intent.putExtra(FileCacheService.KEY_DEST_DIR, getFileCacheDir(requireContext()))
            intent.putExtra(FileCacheService.KEY_REQUEST_CODE, CODE_COPIED_PUSH_FILES_TO_CACHE)
            intent.putExtra(FileCacheService.KEY_DELETE_DEST_DIR_CONTENT, true)
            intent.putExtra("key.extra", destDir)
            Log.d(TAG, "need to copy apk to cache first")

            requireContext().startService(intent)
            ProgressDialog.show(
                this, getString(R.string.syncing_ellipsis), PUSH_REQUEST_CODE)

            requireView().let {
                Snackbar.make(
                    it,
                    getString(R.string.starting_to_sync),
                    LENGTH_SHORT
                ).show()
            }

            Log.d(TAG, "showing progress dialog")
        } catch (e: Exception) {
            Log.e(TAG, "Requesting sync")
            e.printStackTrace()
            logException(e)
        }
    }

    /**
     * Hiding the menu clears the stored filter text; the displayed list keeps its contents until
     * the next rebuild.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (!menuVisible) {
            filterStr = ""
        }
    }

    /**
     * Opens the download dialog for the entry; its result returns to onActivityResult under
     * DOWNLOAD_DIALOG_DISMISSED_CODE.
     */
    internal fun showDownloadDialog(item: FileInfo) {
        val downloadDialog = DownloadDialog.create("Download  '" + item.name + "' to ", item)
        if (!downloadDialog.isAdded && !downloadDialog.isVisible) {
            downloadDialog.setTargetFragment(
                this@FileManagerFragment,
                DOWNLOAD_DIALOG_DISMISSED_CODE
            )
            downloadDialog.show(parentFragmentManager)
        }
    }

    /**
     * Opens the create-folder dialog on the activity's fragment manager; the name comes back under
     * CREATE_DIALOG_DISMISSED_CODE.
     */
    fun showMkdir() {
        val dialog = CreateDialog.create("Create folder")
        if (!dialog.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(
                this@FileManagerFragment,
                CREATE_DIALOG_DISMISSED_CODE
            )
            dialog.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Replaces the whole bookmark list with the stored set; called on the main thread from
     * loadBookmarkedDirs.
     */
    private fun applyLoadedBookmarks(set: Set<String>) {
        bookmarkedDirectories.clear()
        bookmarkedDirectories.addAll(set)
    }

    private fun removeBookmarkEntry(dir: String) {
        bookmarkedDirectories.remove(dir)
    }

    /**
     * Adding an existing bookmark has no effect, so the list holds no duplicates.
     */
    private fun saveBookmarkEntry(dir: String) {
        if (!bookmarkedDirectories.contains(dir)) {
            bookmarkedDirectories.add(dir)
        }
    }

    /**
     * Deletes the shared cache folder after a pull; the destination argument is not read.
     */
    private fun handlePulledFile(destination: String?, fragment: FileManagerFragment) {
        fragment.tryCleanupFileCacheDir()
    }

    /**
     * Filters and sorts a private copy of the entries, so it can run on a background dispatcher
     * without touching fragment state.
     */
    private fun displayedItems(
        sourceItems: ArrayList<FileInfo>,
        activeFilter: String?,
        comparator: Comparator<FileInfo>
    ): ArrayList<FileInfo> {
        val rebuilt = ArrayList(sourceItems)
        applyFilter(rebuilt, activeFilter)
        rebuilt.sortWith(comparator)
        return rebuilt
    }
}
