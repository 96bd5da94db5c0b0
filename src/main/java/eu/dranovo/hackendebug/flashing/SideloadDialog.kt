/*
 * Shows sideload output in a full-screen dialog fed by broadcasts from SideloadService. While the
 * dialog is resumed, the receiver appends each progress chunk to sideloadResult, copies it into
 * the text view and scrolls to the bottom, and the finished broadcast adds the final status. The
 * collected text and the dismissed flag are kept in the saved state bundle, and onCreateDialog
 * reads them back before the views are built. The action button stops the service and closes the
 * dialog.
 */
package eu.dranovo.hackendebug.flashing

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import eu.dranovo.hackendebug.databinding.DialogSideloadBinding
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec

/**
 *  Full-screen dialog that shows the progress and result of a sideload operation
 */
class SideloadDialog: DialogFragment() {

    companion object {
        private const val TAG = "SideloadDialog"
    }

    private var _binding : DialogSideloadBinding? = null
    private var tvSideloadResult : TextView? = null
    private var scrollView : ScrollView? = null
    /**
     * Holds all output received so far, and the text view is refilled from it, so the output
     * outlives a recreated view.
     */
    private var sideloadResult = ""
    /**
     * Starts true so the first call to show goes ahead; show sets it to false and returns early
     * while it stays false.
     */
    private var dismissed = true

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "received $intent")
            when (intent?.action) {
                SideloadService.ACTION_SIDELOAD_PROGRESS -> {
                    // Each progress chunk is appended as is, with no separator added, so line
                    // breaks come only from the service output itself.
                    sideloadResult += intent.getStringExtra("key.result")
                    tvSideloadResult?.text = sideloadResult
                    scrollView?.post {
                        scrollView?.fullScroll(View.FOCUS_DOWN)
                    }
                }
                SideloadService.ACTION_SIDELOAD_FINISHED -> {
                    // With the result Success the text gains a newline, Success, a newline and
                    // done. Scrolling once now and again after layout through post makes the newly
                    // added lines visible.
                    sideloadResult += "\n"+ intent.getStringExtra("key.result") + "\n" + "done"
                    tvSideloadResult?.text = sideloadResult
                    scrollView?.fullScroll(View.FOCUS_DOWN)
                    scrollView?.post { scrollView?.fullScroll(View.FOCUS_DOWN) }
                }
            }
        }
    }

    /**
     * Non-null only from onCreateDialog until onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    private fun initViews() {
        tvSideloadResult = binding.tvSideloadResult
        tvSideloadResult?.text = sideloadResult

        scrollView = binding.scrollView
        tvSideloadResult?.movementMethod = ScrollingMovementMethod()

        binding.butAction.setOnClickListener {
            // Stops the sideload work before closing, so the dialog never stays open without the
            // service behind it.
            Utils.killServiceIfRunning(requireContext(), SideloadService::class.java)
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dlg = Dialog(requireActivity())

        // Restored before initViews so the text view shows output gathered before recreation.
        savedInstanceState?.let {
            dismissed = it.getBoolean("dismissed")
            sideloadResult = it.getString("sideloadResult").orEmpty()
        }

        // init view
        _binding = DialogSideloadBinding.inflate(layoutInflater)
        val view = binding.root
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dlg.setContentView(view)

        initViews()

        // set the window layout for the dialog
        val window = dlg.window!!
        // Set after setContentView so the dialog window fills the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dlg
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; broadcasts sent while the dialog is paused are
        // not received, so their output never reaches this dialog.
        requireContext().unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter()
        intentFilter.addAction(SideloadService.ACTION_SIDELOAD_PROGRESS)
        intentFilter.addAction(SideloadService.ACTION_SIDELOAD_FINISHED)
        requireContext().regRec(receiver, intentFilter)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreateDialog.
        outState.putBoolean("dismissed", dismissed)
        outState.putString("sideloadResult", sideloadResult)
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            if (!dismissed) return
            dismissed = false

            val transaction = fragmentManager.beginTransaction()
            // The class name serves as the tag, so an earlier instance added under it is removed
            // in the same transaction before this one is added.
            val prev = fragmentManager.findFragmentByTag(this.javaClass.name)

            if (prev != null) {
                transaction.remove(prev)
            }

            transaction.add(this, this.javaClass.name)
            transaction.commit()
        } catch (ex: Exception) {
            logException(ex)
        }
    }
}
