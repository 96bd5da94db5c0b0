package eu.dranovo.hackendebug.connection

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import eu.dranovo.hackendebug.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The QR code the pairing dialog shows reads back as Android's Wi-Fi pairing payload with the
 * dialog's own six-digit code. The host stays started, not resumed: onResume would start the mDNS
 * resolvers.
 */
@RunWith(RobolectricTestRunner::class)
class QrPairingPayloadTest {
    @Test
    fun qrCodeCarriesTheAdbWifiPairingPayload() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start().get()
        val dialog = QrCodePairingDialog()
        dialog.show(activity.supportFragmentManager)
        activity.supportFragmentManager.executePendingTransactions()

        val image = dialog.dialog!!.findViewById<ImageView>(R.id.ivQrCode)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        ).text

        assertTrue(dialog.pass, dialog.pass.matches(Regex("\\d{6}")))
        assertEquals("WIFI:T:ADB;S:bugjaeger_ps;P:${dialog.pass};;", text)
    }
}
