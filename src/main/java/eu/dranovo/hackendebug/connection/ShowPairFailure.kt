/*
 * Shows a long toast with the pairing exception message; unlike the connect handlers, it leaves
 * the dialog open.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.utils.Utils

fun showPairFailure(dialog: QrCodePairingDialog, pairException: Exception) {
    Utils.showLongToast(dialog.requireContext(), "Pairing failed: ${pairException.message}")
}
