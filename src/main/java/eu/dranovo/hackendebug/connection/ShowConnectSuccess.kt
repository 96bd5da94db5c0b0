/*
 * On a successful connection, shows a toast with the result, publishes an empty fragment result
 * under KEY_PAIR_N_CONNECT_FINISHED for listeners, then dismisses the dialog.
 */
package eu.dranovo.hackendebug.connection

import android.os.Bundle

import androidx.fragment.app.setFragmentResult

import eu.dranovo.hackendebug.utils.Utils

fun showConnectSuccess(dialog: QrCodePairingDialog, connectResult: String) {
    Utils.showLongToast(dialog.requireContext(), "Connection successful: $connectResult")
    dialog.setFragmentResult(QrCodePairingDialog.KEY_PAIR_N_CONNECT_FINISHED, Bundle())
    dialog.dismiss()
}
