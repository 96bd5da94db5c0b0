package eu.dranovo.hackendebug.connection

import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pairs with the pairing service the QR dialog found, using the dialog's code, then connects to
 * the connect service when one was seen; results go to the dialog's show* helpers on Main.
 */
suspend fun handlePairService(dialog: QrCodePairingDialog, pairService: NsdServiceInfo) {
    val pairer = JaegerAdbPairer(dialog.requireContext())
    try {
        val pairResult = pairer.pair(pairService.host.hostAddress ?: "", pairService.port, dialog.pass)
        withContext(Dispatchers.Main) { showPairResultToast(dialog, pairResult) }
        val serviceInfo = dialog.connectServiceInfo
        if (serviceInfo == null) {
            withContext(Dispatchers.Main) { dismissPairingDialog(dialog) }
            return
        }
        try {
            val connectResult = pairer.connect(serviceInfo)
            withContext(Dispatchers.Main) { showConnectSuccess(dialog, connectResult) }
        } catch (connectException: Exception) {
            withContext(Dispatchers.Main) { showConnectFailure(dialog, connectException) }
        }
    } catch (pairException: Exception) {
        withContext(Dispatchers.Main) { showPairFailure(dialog, pairException) }
    }
}
