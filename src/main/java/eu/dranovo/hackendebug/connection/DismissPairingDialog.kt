/*
 * Closes the given pairing dialog by calling its own dismiss method.
 */
package eu.dranovo.hackendebug.connection

fun dismissPairingDialog(dialog: QrCodePairingDialog) {
    dialog.dismiss()
}
