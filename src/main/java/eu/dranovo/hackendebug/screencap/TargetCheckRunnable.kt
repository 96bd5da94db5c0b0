/*
 * While the tap checkbox is checked, starts a new target-size fetch on the UI thread; the
 * fragment's timer posts it every five seconds. Any exception, such as requireView throwing once
 * the view is gone, is logged and not rethrown.
 */
package eu.dranovo.hackendebug.screencap

import android.widget.CheckBox

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.logException

import java.lang.ref.WeakReference

internal class TargetCheckRunnable (private val fragment: ScreenCapRecordFragment): Runnable {
    override fun run() {
        try {
            if (fragment.requireView().findViewById<CheckBox>(R.id.cbTap).isChecked) {
                // Get target size
                fragment.getTargetSizeTask = ScreenCapRecordFragment.GetTargetSizeTask(WeakReference(fragment),
                        fragment.arguments?.getParcelable("key.android.device"))
                fragment.getTargetSizeTask?.execute()
            }
        } catch (e: Exception) {
            logException(e)
        }
    }
}
