/*
 * Shows a full-screen dialog listing strings, with a text filter and a share button, and folds
 * repeated calls into one dialog. The companion's show looks up the live instance by its
 * class-name tag, takes its full list, removes it and adds a new instance whose arguments hold the
 * new strings ahead of the old ones. onCreate reads those arguments into content and a backup
 * list; onCreateDialog then builds the views. Typing in the filter field rebuilds content from the
 * backup and refreshes the adapter.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.analytics.Analytics

class DynamicSearchDialog : DialogFragment() {

    var adapter: SearchAdapter? = null
    /**
     * List handed to SearchAdapter; this class clears and refills it instead of reassigning it
     * after onCreate, so the reference given to the adapter stays the list being filtered.
     */
    var content = mutableListOf<String>()
    /**
     * Full list from the arguments; filtering reads it but never changes it, and show copies it
     * into the next dialog.
     */
    private val unfilteredContent = mutableListOf<String>()

    private lateinit var list: RecyclerView
    private lateinit var titleTv: TextView
    private lateinit var layoutManager: FixLinearLayoutManager
    private lateinit var shareBut: ImageButton
    private lateinit var filterEdit: EditText
    private lateinit var clearSearchBut: ImageButton

    private var title: String? = null
    private var filterStr: String? = null

    companion object {
        private const val TAG = "DynamicSearchDialog"

        /**
         * Packs the title and a copy of content into the arguments Bundle so they survive fragment
         * recreation; onCreate reads them back under the same keys.
         */
        fun create(
            title: String?,
            content: List<String>
        ): DynamicSearchDialog {
            val fragment = DynamicSearchDialog()
            val args = Bundle()

            args.putString("title", title)
            args.putStringArrayList("content", ArrayList(content))
            fragment.arguments = args


            Log.d(TAG, "tst dialg: creating with new arguments: $content")
            return fragment
        }

        /**
         * Empties the arguments of the dialog registered under the class-name tag and removes it
         * at once; does nothing if none is found.
         */
        fun clear(fragmentManager: FragmentManager) {
            Log.d(TAG, "tst dialg: clearing prev content")

            val foundFragment = fragmentManager.findFragmentByTag(
                DynamicSearchDialog::class.java.name
            )

            if (foundFragment != null) {
                val ft = fragmentManager.beginTransaction()
                foundFragment.arguments?.clear()
                foundFragment.arguments = null
                ft.remove(foundFragment)
                ft.commitNow()
            }
        }

        /**
         * Replaces any shown dialog with one holding both lists: a shown dialog with [a, b] and a
         * call with [c] gives [c, a, b]. Exceptions from the transactions go to logException
         * instead of being thrown.
         */
        fun show(
            fragmentManager: FragmentManager,
            title: String?,
            content: List<String>
        ) {
            try {
                var transaction = fragmentManager.beginTransaction()

                val foundFragment = fragmentManager.findFragmentByTag(
                    DynamicSearchDialog::class.java.name
                )

                var combinedArrList = mutableListOf<String>()
                if (foundFragment != null) {
                    // Reads unfilteredContent, not content, so entries hidden by an active filter
                    // in the old dialog are still carried over.
                    combinedArrList.addAll((foundFragment as DynamicSearchDialog).unfilteredContent)
                    transaction.remove(foundFragment)
                    transaction.commitNow()
                    // A committed transaction cannot be committed again, so the add needs a fresh
                    // one.
                    transaction = fragmentManager.beginTransaction()
                }

                // New entries go first, followed by the content of the previous dialog
                val dialog = create(title, content + combinedArrList)
                transaction.add(dialog, dialog.javaClass.name)
                transaction.commitNow()
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments or the content list are missing, so instances must be built
        // through create.
        content = requireArguments().getStringArrayList("content")!!
        // Copies the elements, so later clearing of content by the filter leaves this backup
        // whole.
        unfilteredContent.addAll(content)
        title = requireArguments().getString("title")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.search_dialog, null)

        init(view, dialog)

        dialog.setContentView(view)

        // Widens the dialog window to the full screen width and height.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    private fun init(view: View, dialog: Dialog) {
        titleTv = view.findViewById(R.id.tvTitle)
        titleTv.typeface = Typeface.createFromAsset(requireContext().assets, "fonts/Orbitron-Bold.ttf");
        titleTv.text = title


        list = view.findViewById<RecyclerView>(R.id.rv_search_list)

        list.setHasFixedSize(true)

        layoutManager = FixLinearLayoutManager(dialog.context)
        list.layoutManager = layoutManager

        adapter = SearchAdapter(content)
        list.adapter = adapter

        adapter!!.notifyDataSetChanged();

        val toolbar = view.findViewById<View>(R.id.context_main_toolbar);

        shareBut = toolbar.findViewById<ImageButton>(R.id.ib_share)

        shareBut.visibility = View.VISIBLE

        filterEdit = toolbar.findViewById<EditText>(R.id.et_search)

        clearSearchBut = toolbar.findViewById<ImageButton>(R.id.but_clear_search)
        clearSearchBut.visibility = View.GONE

        shareBut.setOnClickListener {
            // Builds the message from content, which holds only the currently filtered entries; a
            // null result shows a toast instead of calling Utils.share.
            val shareMsg = Utils.buildMsg(content, getString(R.string.share_msg_footer))

            if (shareMsg != null) {
                Utils.share(
                    dialog.context,
                    getString(R.string.share_msg_subject_package_details) + " " + title +
                            " from " + getString(R.string.app_name),
                    shareMsg.toString()
                )
                Analytics.logAnalyticsEvent(context, "share_package_details")
            } else {
                Utils.showShortToast(dialog.context, getString(R.string.share_no_data))
            }
        }

        filterEdit.addTextChangedListener(object : TextWatcher {
            // Rebuilds content on every edit. An empty filter restores every entry; otherwise a
            // copy of the backup is passed to Utils.applyFilter and whatever it holds afterwards
            // is shown. Filtering a copy keeps the backup complete for the next keystroke.
            override fun afterTextChanged(s: Editable) {
                filterStr = s.toString()

                content.clear()

                if (filterStr == null || filterStr == "") {
                    content.addAll(unfilteredContent)
                } else {
                    val newList = unfilteredContent.toMutableList()
                    Utils.applyFilter(newList, filterStr)
                    content.addAll(newList)
                }

                adapter!!.notifyDataSetChanged()

            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Shows the clear button only while the field has text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    clearSearchBut.visibility = View.VISIBLE
                } else {
                    clearSearchBut.visibility = View.GONE
                }
            }
        })

        // Setting empty text fires the callbacks above, which restore the full list and hide this
        // button.
        clearSearchBut.setOnClickListener {
            filterEdit.setText("")
        }

    }
}
