/*
 * Shows the pairing result text as a long toast without closing the dialog.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.utils.Utils

fun showPairResultToast(dialog: QrCodePairingDialog, pairResult: String) {
    Utils.showLongToast(dialog.requireContext(), pairResult)
}
