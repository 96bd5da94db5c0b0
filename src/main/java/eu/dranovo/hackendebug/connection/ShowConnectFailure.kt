/*
 * Shows a long toast saying pairing worked but connecting failed, including the exception message,
 * then dismisses the dialog.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.utils.Utils

fun showConnectFailure(dialog: QrCodePairingDialog, connectException: Exception) {
    Utils.showLongToast(
        dialog.requireContext(),
        "Pairing OK, but connect failed: ${connectException.message}"
    )
    dialog.dismiss()
}
