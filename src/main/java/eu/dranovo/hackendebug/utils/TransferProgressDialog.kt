/*
 * Shows a modal progress dialog whose text is driven by broadcasts. While the dialog is resumed, a
 * progress action replaces the message with its "key.result" extra, and a finished action
 * dismisses it. show uses the dismissed flag so the same instance is not shown twice. The cancel
 * button runs the listener and dismisses. The message and flag are saved, and the listener
 * survives rotation through the retained instance.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import eu.dranovo.hackendebug.databinding.DialogProgressBinding

class TransferProgressDialog : DialogFragment() {
	companion object {
		private const val TAG = "SideloadDialog"
		const val ACTION_PROGRESS_CHANGED = "trasfer.progress.dialog.ACTION_PROGRESS_CHANGED"
		const val ACTION_FINISHED = "trasfer.progress.dialog.ACTION_FINISHED"
		
		/**
		 * Stores the message before any view exists; init copies it into the title once
		 * onCreateDialog runs.
		 */
		fun create(initialMessage: String): TransferProgressDialog {
			return TransferProgressDialog().apply {
				message = initialMessage
			}
		}
	}
	
	/**
	 * Starts true so the first show goes ahead; show then sets it false, so later show calls on
	 * this instance return early.
	 */
	private var dismissed = true
	private var message: String = ""
	/** Kept in the retained instance, so a dialog recreated after rotation still calls it. */
	private var cancelListener: () -> Unit = {}
	private lateinit var binding: DialogProgressBinding
	
	private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			Log.d(TAG, "received ${intent}")
			when (intent?.action) {
				ACTION_PROGRESS_CHANGED -> {
					// The field is updated along with the view, so the latest text is saved and
					// restored. A missing extra shows empty text.
					message = intent?.getStringExtra("key.result") ?: ""
					binding.tvTitle.text = message
				}
				
				ACTION_FINISHED -> {
					dismiss()
				}
				
				else -> {}
			}
		}
	}
	
	private fun init() {
		binding.tvTitle.text = message
		
		binding.butCancel.setOnClickListener {
			cancelListener()
			dismiss()
		}
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = Dialog(requireActivity())
		// State is restored before inflating so that init displays the restored message rather
		// than an empty one.
		savedInstanceState?.apply {
			dismissed = getBoolean("dismissed")
			message = getString("message") ?: ""
		}
		binding = DialogProgressBinding.inflate(layoutInflater)
		val view = binding.root
		
		init()
		
		// Build dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(view)
		dialog.window!!.setLayout(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
		isCancelable = false
		return dialog
	}
	
	/**
	 * Unregisters here to balance the registration in onResume, so broadcasts reach binding only
	 * while the dialog is resumed.
	 */
	override fun onPause() {
		super.onPause()
		requireContext().unregisterReceiver(receiver)
	}
	
	override fun onResume() {
		super.onResume()
		requireContext().regRec(
			receiver,
			IntentFilter().apply {
				addAction(ACTION_PROGRESS_CHANGED)
				addAction(ACTION_FINISHED)
			}
		)
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean("dismissed", dismissed)
		outState.putString("message", message)
	}
	
	/**
	 * Replaces any fragment already under the class-name tag and adds this one. Exceptions are
	 * logged and dropped.
	 */
	fun show(fragmentManager: FragmentManager, cancelListener: () -> Unit) {
		try {
			if (!dismissed)
				return
			dismissed = false
			val ft = fragmentManager.beginTransaction()
			val prev = fragmentManager.findFragmentByTag(javaClass.name)
			if (prev != null)
				ft.remove(prev)
			ft.add(this, javaClass.name)
			ft.commit()
			// Retained, so the instance that holds cancelListener outlives a configuration change.
			retainInstance = true
			this.cancelListener = cancelListener
		} catch (e: Exception) {
			e.logException()
		}
	}
	
	/**
	 * Exposes the instance's own receiver object.
	 */
	fun getReceiver(): BroadcastReceiver {
		return receiver
	}
}
