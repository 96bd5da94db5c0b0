/*
 * Shows a modal progress dialog with a title and a cancel button, which the companion functions
 * create, look up and dismiss under a tag equal to the class name. Each show first removes any
 * dialog already holding that tag, so the helpers keep at most one attached. Pressing cancel marks
 * the dialog cancelled, runs the stored callback and dismisses it. The title and cancelled flag go
 * into the saved state, while the callback survives rotation because the instance is retained.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import eu.dranovo.hackendebug.R

class TextProgressDialog : DialogFragment() {
	private var title: String? = null
	var tvTitle: TextView? = null
	private var cancelBut: Button? = null
	private var cancelled = false
	/** Kept in the retained instance, so a dialog recreated after rotation still calls it. */
	private var onCancel: () -> Unit = {}

	/**
	 * Binds the title and cancel views. The title is applied only if it was assigned before
	 * creation, because the companion helpers set it while tvTitle is still null.
	 */
	private fun init(view: View, dialog: Dialog) {
		tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
		title?.let {
			tvTitle?.text = it
		}
		cancelBut = view.findViewById<View>(R.id.butCancel) as Button

		// The flag is set before dismiss, so a state save during dismissal still records the
		// cancellation.
		cancelBut?.setOnClickListener { view: View? ->
			cancelled = true
			onCancel()
			dismiss()
		}


	}

	/**
	 * Removal of the old dialog and addition of the new one share one transaction. An exception,
	 * such as committing after the host has saved its state, is logged and then dropped.
	 */
	private fun show(fragmentManager: FragmentManager, onCancel: () -> Unit) {
		cancelled = false
		try {
			val ft = fragmentManager.beginTransaction()
			val prev = fragmentManager.findFragmentByTag(javaClass.name)
			if (prev != null)
				ft.remove(prev)
			ft.add(this, javaClass.name)
			// Retained, so the instance that holds onCancel outlives a configuration change.
			retainInstance = true
			this.onCancel = onCancel
			ft.commit()
		} catch (e: Exception) {
			e.logException()
		}

	}

	/**
	 * Builds a plain Dialog with no title bar, sized to wrap its content, and keeps the soft
	 * keyboard hidden.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = Dialog(requireContext())
		val inflater = requireActivity().layoutInflater
		val view = inflater.inflate(R.layout.dialog_progress, null)
		init(view, dialog)
		// Build dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(view)
		dialog.window!!.setLayout(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
		return dialog
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// DialogFragment calls onCreateDialog before onCreateView, so tvTitle is already bound
		// when the restored title is written into it.
		savedInstanceState?.apply {
			title = getString("title")
			title?.let { tvTitle!!.text = it }
			cancelled = getBoolean("cancelled")
		}
		// With this off, the back key and outside touches cannot close the dialog; only the cancel
		// button or hide can.
		isCancelable = false
		return super.onCreateView(inflater, container, savedInstanceState)
	}


	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("title", title)
		outState.putBoolean("cancelled", cancelled)
	}

	companion object {
		const val KEY_CANCEL_CODE = "key.cancel.code"

		/**
		 * Looks up the dialog by its class-name tag in the activity's manager and dismisses it
		 * only if it is added or visible. Failures are printed and logged.
		 */
		fun hide(activity: AppCompatActivity) {
			try {
				val prev = activity.supportFragmentManager.findFragmentByTag(
						TextProgressDialog::class.java.name
					) as TextProgressDialog?
				if (prev != null && (prev.isAdded || prev.isVisible))
					prev.dismiss()
			} catch (e: Exception) {
				e.printStackTrace()
				e.logException()
			}
		}

		/**
		 * Searches the parent fragment manager, so it finds only a dialog shown through the
		 * Fragment overload of show or through updateProgress.
		 */
		fun hide(activity: Fragment) {
			try {
				val prev = activity.parentFragmentManager
					.findFragmentByTag(
						TextProgressDialog::class.java.name
					) as TextProgressDialog?
				if (prev != null && (prev.isAdded || prev.isVisible))
					prev.dismiss()
			} catch (e: Exception) {
				e.printStackTrace()
				e.logException()
			}
		}

		fun hide(activity: FragmentActivity) {
			try {
				val prev = activity.supportFragmentManager
					.findFragmentByTag(
						TextProgressDialog::class.java.name
					) as TextProgressDialog?
				if (prev != null && (prev.isAdded || prev.isVisible))
					prev.dismiss()
			} catch (e: Exception) {
				e.printStackTrace()
				e.logException()
			}
		}

		/**
		 * tvTitle is always null on a new instance, so the title reaches the view through the
		 * field that init reads.
		 */
		fun show(activity: AppCompatActivity, title: String?, onCancel: () -> Unit) {
			try {
				val dialog = TextProgressDialog()
				dialog.title = title
				dialog.tvTitle?.text = title
				if (!dialog.isAdded && !dialog.isVisible) {
					val fm = activity.supportFragmentManager
					dialog.show(fm, onCancel)
				}
			} catch (e: Exception) {
				e.logException()
			}
		}

		fun show(fragment: Fragment, title: String?, onCancel: () -> Unit) {
			try {
				val dialog = TextProgressDialog()
				dialog.title = title
				dialog.tvTitle?.text = title
				dialog.show(fragment.parentFragmentManager, onCancel)
			} catch (e: Exception) {
				e.printStackTrace()
				e.logException()
			}
		}

		/**
		 * If no dialog holds the tag, creates and shows one. Otherwise it only retitles the
		 * existing one, so a call with "A" opens the dialog and a later call with "B" changes its
		 * text to "B".
		 */
		fun updateProgress(fragment: Fragment, title: String?, onCancel: () -> Unit) {
			try {
				val fm = fragment.parentFragmentManager
				var prev = fm
					.findFragmentByTag(TextProgressDialog::class.java.name) as TextProgressDialog?
				if (prev == null) {
					prev = TextProgressDialog()
					prev.title = title
					prev.tvTitle?.text = title
					if (!prev.isAdded && !prev.isVisible && !prev.cancelled) {
						prev.show(fm, onCancel)
					}
				}
				// Updates both the field, which is saved and restored, and the visible text, when
				// the view exists.
				prev.title = title
				prev.tvTitle?.text = title
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
}
