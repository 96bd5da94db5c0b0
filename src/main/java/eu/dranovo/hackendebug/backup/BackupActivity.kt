/*
 * Lists the entries of a tar backup in a searchable list and lets the user share a single entry as
 * a file. The archive path and a compression flag arrive as intent extras. initContent reads them,
 * and loadList scans the archive on the IO dispatcher, then fills both data and unfilteredData on
 * the main thread. Each search query rebuilds data from unfilteredData, and the adapter holds that
 * same data list, so the list is only ever changed in place. Sharing reopens the archive through
 * openTar, copies the chosen entry into a cache subfolder with extractTarEntry, and passes the
 * resulting path to Utils.shareFile.
 */
package eu.dranovo.hackendebug.backup

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.Utils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Locale
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

class BackupActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BackupActivity"
        /**
         * Intent extra with the archive path; if it is absent, initContent only logs an error and
         * the list stays empty.
         */
        const val KEY_BACKUP_FILE_PATH = "key.backup.file.path"
        /**
         * Intent extra that selects an InflaterInputStream in openTar when true; it defaults to
         * false.
         */
        const val KEY_COMPRESSED = "key.compressed"
        private const val TMP_DIR_NAME = "tar_tmp"
    }

    private lateinit var toolbar: Toolbar
    private lateinit var rvList: RecyclerView

    /**
     * Set in initContent and read again by extractTarEntry to reopen the archive, so sharing
     * depends on it having been set.
     */
    var backupPath: String? = null
    var isCompressed: Boolean = false

    private var adapter: BackupActivityAdapter? = null
    var filterStr: String? = ""

    /**
     * The rows shown by the adapter. It is cleared and refilled in place because the adapter keeps
     * this exact reference.
     */
    private val data = mutableListOf<TarArchiveEntry>()
    /**
     * The full entry list from the last loadList, used as the source whenever a query is applied
     * or cleared.
     */
    private val unfilteredData = mutableListOf<TarArchiveEntry>()

    /**
     * Runs off the main thread: it creates the temp folder if needed, extracts the entry there,
     * then switches to Main to start the share. For an entry named "app/files/x.db", the shared
     * file is <cacheDir>/tar_tmp/x.db.
     */
    private val shareListener = object : BackupActivityActionListener {
        override fun onAction(item: TarArchiveEntry) {
            lifecycleScope.launch(IO) {
                val tmpDir = File(getTmpDirPath())
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs()
                }

                // The folder is emptied before each extraction, so it holds only the most recently
                // shared entry.
                Utils.deleteDirContent(tmpDir)

                val extractedFilePath = extractTarEntry(item, tmpDir.absolutePath)

                withContext(Main) {
                    Utils.shareFile(
                        this@BackupActivity,
                        File(extractedFilePath).name + " - " + this@BackupActivity.getString(R.string.share_msg_subject_backup),
                        this@BackupActivity.getString(R.string.share_msg_footer_backup_activity),
                        extractedFilePath
                    )

                    Analytics.logAnalyticsEvent(this@BackupActivity, "share_backup_content")
                }
            }
        }
    }
    private val removeListener = object : BackupActivityActionListener {
        override fun onAction(item: TarArchiveEntry) {
        }
    }

    private val clickListener = object : BackupActivityActionListener {
        override fun onAction(item: TarArchiveEntry) {
        }
    }

    /**
     * initView must run before initContent, because the main-thread step of loadList calls the
     * adapter with a non-null assertion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.backup_activity_title)

        initView()
        initContent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this@BackupActivity.menuInflater.inflate(R.menu.backup_activity_menu, menu)
        val searchItem: MenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = MenuItemCompat.getActionView(searchItem) as SearchView

        Utils.fixSearchViewColor(this@BackupActivity, menu)

        // Rebuilds data from unfilteredData. A non-empty query filters a temporary copy first, and
        // an empty query restores every entry.
        fun performFiltering(query: String) {
            filterStr = query

            data.clear()
            if (filterStr != null && filterStr != "") {
                val tmpAll = mutableListOf<TarArchiveEntry>()
                tmpAll.addAll(unfilteredData)

                applyFilter(tmpAll, filterStr)
                data.addAll(tmpAll)
            } else {
                data.addAll(unfilteredData)
            }

            adapter!!.notifyDataSetChanged()

            applyFilter(data, filterStr)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView.clearFocus()
                return true
            }
        })

        return true
    }

    /**
     * Filters in place with a case-insensitive substring match on the entry name, using the
     * default locale. For example, text "log" keeps "var/Log.txt" and drops "etc/hosts". Null or
     * empty text leaves the list unchanged.
     */
    private fun applyFilter(dataToFilter: MutableList<TarArchiveEntry>, text: String?) {
        if (text != null && text != "" && text.isNotEmpty()) {
            val filtered: MutableList<TarArchiveEntry> = ArrayList(dataToFilter.size)
            kotlin.run {
                dataToFilter.forEach {
                    if (it.name.lowercase(Locale.getDefault())
                            .contains(text.lowercase(Locale.getDefault()))
                    ) {
                        filtered.add(it)
                    }
                }
            }
            dataToFilter.clear()
            dataToFilter.addAll(filtered)
        }
    }

    /**
     * Resolves to <cacheDir>/tar_tmp. The share action creates it and clears it before use.
     */
    fun getTmpDirPath(): String = cacheDir.toString() + "/" + TMP_DIR_NAME

    private fun initContent() {
        val intent = intent

        if (intent != null) {
            backupPath = intent.getStringExtra(KEY_BACKUP_FILE_PATH)
            isCompressed = intent.getBooleanExtra(KEY_COMPRESSED, false)

            val backupPathVal = backupPath

            if (backupPathVal != null) {
                loadList(backupPathVal, isCompressed)
                // The toolbar shows only the file name of the archive path, not the full path.
                toolbar.setTitle(File(backupPath).name)

                Log.d(TAG, backupPath!!)
            } else {
                Log.e(TAG, "no path")
            }
        } else {
            Log.e(TAG, "no intent")
        }
    }

    private fun initView() {
        adapter = BackupActivityAdapter(data, shareListener, removeListener, clickListener)

        rvList = findViewById(R.id.rv_list)
        rvList.layoutManager = FixLinearLayoutManager(this)
        rvList.setHasFixedSize(true)
        rvList.adapter = adapter
    }

    /**
     * Starts on the main thread, clears both lists, and then reads entry headers on IO. The lists
     * are only filled inside the inner Main block, after the whole archive has been scanned.
     */
    private fun loadList(tarPath: String, isCompressed: Boolean) {
        lifecycleScope.launch {
            data.clear()
            unfilteredData.clear()

            try {
                withContext(IO) {
                        val tarStream = openTar(tarPath, isCompressed)
                        val tmpData = mutableListOf<TarArchiveEntry>()
                        // An exception while reading ends the scan but keeps the entries already
                        // collected, so a damaged archive shows a partial list.
                        try {
                            do {
                                val entry = tarStream.nextEntry
                                if (entry != null) {
                                    tmpData.add(entry)
                                    Log.d(TAG, File("/" + tarStream.currentEntry).absolutePath)
                                }
                            } while (entry != null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        tarStream.close()

                        Log.d(TAG, "tar size="+File(tarPath).length() + " totalEntries="+tmpData.size)
                        // Both lists receive the same entries, so filtering starts from the full
                        // set.
                        withContext(Main) {
                            data.addAll(tmpData)
                            unfilteredData.addAll(tmpData)

                            adapter!!.notifyDataSetChanged()
                        }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Cancellation is raised when the lifecycle scope ends, so it is not shown to the
                // user as an error.
                if (e !is CancellationException)
                    Toast.makeText(this@BackupActivity, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Tar streams are read strictly in order, so every caller gets a fresh stream from the start
     * of the file. With isCompressed the bytes pass through a default Inflater, which expects
     * zlib-wrapped deflate data.
     */
    fun openTar(tarPath: String?, isCompressed: Boolean): TarArchiveInputStream {
        return if (isCompressed) TarArchiveInputStream(
            InflaterInputStream(BufferedInputStream(FileInputStream(tarPath)))
        )
        else TarArchiveInputStream(BufferedInputStream(FileInputStream(tarPath)))
    }

    /**
     * Returns the path <destDir>/<last name component of the entry>, for example destDir/b.txt for
     * "sdcard/a/b.txt". It reopens the archive and walks every entry from the start. Any exception
     * is only printed, and the path is returned anyway.
     */
    fun extractTarEntry(tarEntry: TarArchiveEntry, destDir: String): String {
        val buffer = ByteArray(2048)

        val outPath = destDir + "/" + File("/" + tarEntry.name).name

        var tarStream: TarArchiveInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            val outFile = File(outPath)
            if (outFile.exists()) {
                outFile.createNewFile()
            }

            tarStream = openTar(backupPath, isCompressed)
            var entry: TarArchiveEntry?

            outputStream = FileOutputStream(outFile)
            val bufStream = BufferedOutputStream(outputStream)

            // Read through the whole archive and copy only the matching entry's content
            while (tarStream.nextTarEntry.also { entry = it } != null) {
                do {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so this inner loop drains exactly one entry.
                    val count = tarStream.read(buffer, 0, 2048)
                    if (count != -1) {
                        // Every entry's data is read, but only data from entries whose name equals
                        // the requested name is written.
                        if (entry!!.name == tarEntry.name) {
                            bufStream.write(buffer, 0, count)
                        }
                    }
                } while (count != -1)
            }

            // Closing the buffered stream flushes it, so the size logged below counts every
            // written byte.
            bufStream.close()
            outputStream.close()

            Log.d(TAG, "tarEntrySize="+outFile.length())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            tarStream?.close()
            outputStream?.close()
        }

        return outPath
    }

    interface BackupActivityActionListener {
        fun onAction(item: TarArchiveEntry)
    }

    /**
     * An inner class, so it can reach the activity. It renders the list it was given and keeps
     * track of the last tapped row in selectedPos.
     */
    inner class BackupActivityAdapter constructor(
        private val data: List<TarArchiveEntry>?,
        private val shareListener: BackupActivityActionListener?,
        private val removeListener: BackupActivityActionListener?,
        private val clickListener: BackupActivityActionListener?
    ) : RecyclerView.Adapter<BackupActivityAdapter.ViewHolder>() {

        /**
         * Dates are always formatted in US medium style, whatever the device locale.
         */
        var df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US)

        /**
         * Starts at NO_POSITION and changes only through row clicks in ViewHolder.onClick.
         */
        var selectedPos = RecyclerView.NO_POSITION
            private set

        /**
         * Set to true by onLongClick.
         */
        var selectionModeEnabled = false

        override fun getItemCount(): Int {
            return data!!.size
        }

        /**
         * Only the share button is wired here, once per bind. Row taps go through the ViewHolder's
         * own click listener.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tarEntry = data!![position]

            holder.nameTv.text = tarEntry.name
            holder.modifiedTv.text = df.format(tarEntry.lastModifiedDate)
            holder.sizeTv.text = Utils.bytesToHumanReadable(tarEntry.size)

            holder.shareBut.setOnClickListener {
                shareListener?.onAction(tarEntry)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.backup_activity_item,
                    parent, false
                )
            )
        }


        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
            lateinit var nameTv: TextView
            lateinit var sizeTv: TextView
            lateinit var modifiedTv: TextView
            lateinit var errorTv: TextView
            lateinit var shareBut: ImageButton

            init {
                nameTv = v.findViewById(R.id.tv_name)
                sizeTv = v.findViewById(R.id.tv_size)
                modifiedTv = v.findViewById(R.id.tv_modified)
                errorTv = v.findViewById(R.id.tv_error)
                shareBut = v.findViewById(R.id.ib_share)

                v.setOnClickListener(this)
            }

            /**
             * adapterPosition can be NO_POSITION while the list is being rebuilt, and such taps
             * are ignored. Both the old and the new position are notified so both rows redraw; on
             * the first tap the old position is NO_POSITION.
             */
            override fun onClick(view: View) {
                val position: Int = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Updating old as well as new positions
                    notifyItemChanged(selectedPos)
                    selectedPos = position
                    notifyItemChanged(selectedPos)

                    // The bounds check guards against data changing size between the tap and this
                    // callback.
                    if (clickListener != null && data != null && position >= 0 && position < data.size) {
                        clickListener.onAction(data[position])
                    }
                }
            }

            /**
             * Returns false, so the long press is not consumed.
             */
            override fun onLongClick(view: View): Boolean {
                selectionModeEnabled = true
                return false
            }
        }
    }
}
