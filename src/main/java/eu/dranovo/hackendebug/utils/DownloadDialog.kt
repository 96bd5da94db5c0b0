/*
 * Shows a dialog where the user picks a writable folder and reports the pick back to the target
 * fragment through onActivityResult. create() makes the dialog with a title and either a
 * Parcelable or a path string, and show() attaches it. onCreateDialog inflates the layout and init
 * wires the spinner, the buttons and the title, with the spinner filled from getAvailableDirsList.
 * Download sends ACTION_DISMISS_DOWNLOAD with the chosen folder, while Cancel, back or an outside
 * tap sends ACTION_DISMISS_CANCEL with no intent. A target fragment must be set before showing,
 * since every result path dereferences it with !!.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import eu.dranovo.hackendebug.R

import java.io.File

class DownloadDialog : DialogFragment() {
  /**
   * Starts true so the first show() goes ahead; show() sets it false and returns early while it
   * stays false. It is kept across recreation through the saved state.
   */
  private var dismissed = true

  private var titleTv: TextView? = null
  private var cancelBut: Button? = null
  private var downloadBut: Button? = null
  private var spinDestination: Spinner? = null


  /**
   * Only one of path or extra is set, depending on which create overload is used, and whichever is
   * present goes back to the caller under KEY_EXTRA.
   */
  private var path: String? = null
  private var extra: Parcelable? = null
  private var title: String? = null

  companion object {
    private val TAG = DownloadDialog::class.java.simpleName

    /**
     * Passed as the resultCode argument of the target's onActivityResult.
     */
    val ACTION_DISMISS_DOWNLOAD = 9998
    val ACTION_DISMISS_CANCEL = 8999
    /**
     * Also used as the saved-state key for the path field, separate from its use as the result key
     * for the chosen folder.
     */
    val KEY_PATH = "key.package"
    val KEY_EXTRA = "key.extra"
    val KEY_TITLE = "key.message"
    val KEY_DISMISSED = "key.dismissed"

    val KEY_SELECTED = "key.selected"

    private val SELECT_DIR_REQUEST = 5675

    /**
     * Fields are set directly on the instance, not put in arguments, so after recreation they come
     * back only from onSaveInstanceState.
     */
    fun create(title: String?, extra: Parcelable?): DownloadDialog {
      val dialog = DownloadDialog()
      dialog.title = title
      dialog.extra = extra
      return dialog
    }

    fun create(title: String?, path: String?): DownloadDialog {
      val dialog = DownloadDialog()
      dialog.title = title
      dialog.path = path
      return dialog
    }
  }


  private fun init(view: View, dialog: Dialog) {
    // The view with id til in dialog_download must be a Spinner, or this cast throws.
    spinDestination = view.findViewById<View>(R.id.til) as Spinner
    val dirList = getAvailableDirsList()
    val adapter = DirSpinnerAdapter(requireContext(), R.layout.item_download_dir, dirList)
    spinDestination!!.adapter = adapter
    adapter.notifyDataSetChanged()

    downloadBut = view.findViewById<View>(R.id.but_download) as Button
    downloadBut!!.setOnClickListener {
      dismiss()
      val resultIntent = Intent().apply {
        putExtra(KEY_PATH, (spinDestination!!.selectedItem as File).absolutePath)
        // putExtra returns a non-null Intent, so the path branch runs only when extra is null. For
        // example, create("t", "/a") returns the String "/a" under KEY_EXTRA.
        extra?.let { putExtra(KEY_EXTRA, it) } ?: path?.let { putExtra(KEY_EXTRA, it) }
      }
      // The dialog is dismissed first and the result is delivered afterwards, so the target gets
      // control once the dialog is going away.
      targetFragment!!.onActivityResult(targetRequestCode, ACTION_DISMISS_DOWNLOAD, resultIntent)

    }

    cancelBut = view.findViewById<View>(R.id.butCancel) as Button
    cancelBut!!.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // User pressed Close. Send cancel response & dismiss the dialog
        targetFragment!!.onActivityResult(targetRequestCode, ACTION_DISMISS_CANCEL, null)
        dismiss()
      }
    })

    titleTv = view.findViewById<View>(R.id.tvTitle) as TextView
    titleTv!!.text = title
  }

  /**
   * Each row shows only the folder's name and not its full path. Both getView and getDropDownView
   * inflate a new row and ignore convertView, and ctxt must not be null.
   */
  class DirSpinnerAdapter(ctxt: Context?, resource: Int, items: List<File>) : ArrayAdapter<File>(ctxt!!, resource, R.id.tv_device, items) {
    /**
     * The font is loaded from assets once per adapter and shared by all rows.
     */
    var font: Typeface? = Typeface.createFromAsset(context.assets, "fonts/Orbitron-Regular.ttf")
    var inflater: LayoutInflater

    init {
      inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
      return getInflatedView(position, convertView, parent)
    }

    fun getInflatedView(position: Int, convertView: View?, parent: ViewGroup?): View {

      val view = inflater.inflate(R.layout.item_download_dir, parent, false)
      val tvPath = view.findViewById<TextView>(R.id.tv_device)

      tvPath.typeface = font
      getItem(position)?.let {
        tvPath.text = it.name
      }

      return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      return getInflatedView(position, convertView, parent)
    }
  }


  /**
   * A failed mkdirs is ignored, and the canWrite checks in getAvailableDirsList then decide
   * whether the folder is listed.
   */
  private fun tryMkdrisIfDoesntExist(dir: File?) {
    try {
      if (dir != null && !dir.exists()) {
        dir.mkdirs()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Candidates are checked in order: Downloads, Documents, Alarms, DCIM, Pictures, then the app's
   * external files folder on each volume. Only writable ones are kept, so the first kept entry
   * becomes the spinner's default. File.canWrite is false for a missing path, so Downloads needs
   * no separate exists check.
   */
  fun getAvailableDirsList(): List<File> {
    val downloadDirsList = mutableListOf<File>()

    val downloadDirFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
    tryMkdrisIfDoesntExist(downloadDirFile)
    if (downloadDirFile.canWrite()) downloadDirsList.add(downloadDirFile)

    val docDirFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath)
    tryMkdrisIfDoesntExist(docDirFile)
    if (docDirFile.exists() && docDirFile.canWrite()) downloadDirsList.add(docDirFile)

    val alarmDirFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).absolutePath)
    tryMkdrisIfDoesntExist(alarmDirFile)
    if (alarmDirFile.exists() && alarmDirFile.canWrite()) downloadDirsList.add(alarmDirFile)


    val dcimDirFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath)
    tryMkdrisIfDoesntExist(dcimDirFile)
    if (dcimDirFile.exists() && dcimDirFile.canWrite()) downloadDirsList.add(dcimDirFile)

    val picsFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
    tryMkdrisIfDoesntExist(picsFile)
    if (picsFile.exists() && picsFile.canWrite()) downloadDirsList.add(picsFile)

    // Entries in this array can be null for a storage volume that is not available, which is why
    // each one is checked with ?.
    val externalFileDirs = ContextCompat.getExternalFilesDirs(requireContext().applicationContext, null)

    externalFileDirs.forEach { extFileDir ->
      tryMkdrisIfDoesntExist(extFileDir)
      if (extFileDir?.canWrite() == true) {
        downloadDirsList.add(extFileDir)
      }
    }



    return downloadDirsList
  }

  /**
   * Back press or an outside tap reports the same cancel result as the Cancel button.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    targetFragment!!.onActivityResult(targetRequestCode, ACTION_DISMISS_CANCEL, null)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = Dialog(activity!!)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val inflater = requireActivity().layoutInflater
    val root = inflater.inflate(R.layout.dialog_download, null)
    init(root, dialog)

    dialog.setContentView(root)
    // Applied after setContentView so the window fits the inflated content.
    dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    savedInstanceState?.let {
      path = it.getString(KEY_PATH)
      title = it.getString(KEY_TITLE)
      // onCreateDialog has already run by now, so titleTv exists but was filled with the
      // pre-restore title, and the restored title must be set again here.
      title?.let { t -> titleTv!!.setText(t) }
      dismissed = it.getBoolean(KEY_DISMISSED)
      extra = it.getParcelable(KEY_EXTRA)
    }
    return super.onCreateView(inflater, container, savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString(KEY_PATH, path)
    outState.putString(KEY_TITLE, title)
    outState.putBoolean(KEY_DISMISSED, dismissed)
    // extra is stored only when present, and getParcelable returns null for it on restore.
    extra?.let { outState.putParcelable(KEY_EXTRA, it) }
  }

  fun show(fragmentManager: FragmentManager) {
    try {
      if (!dismissed) return
      dismissed = false
      val ft = fragmentManager.beginTransaction()
      // Any fragment already under this class-name tag is removed in the same transaction, so at
      // most one copy is attached.
      val prev = fragmentManager.findFragmentByTag(javaClass.name)
      if (prev != null) {
        ft.remove(prev)
      }
      ft.add(this, javaClass.name)
      ft.commit()
    } catch (e: Exception) {
      // A commit that fails, for example after state is saved, is caught and passed to
      // logException.
      logException(e)
    }
  }


}
