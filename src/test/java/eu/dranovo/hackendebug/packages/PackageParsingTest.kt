package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.DeviceMessage
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import eu.dranovo.hackendebug.utils.messageToPackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the Packages tab makes of the util server's package info reply (its parse error is logged). */
@RunWith(RobolectricTestRunner::class)
class PackageParsingTest {
    @Test
    fun packageInfoLinesAreReadUpToAMalformedOne() {
        val payload = "com.example.notes;My Notes;1;0\ncom.android.settings;Settings;0;1\n\nbroken;line\ncom.example.after;After;1;0\n"
        assertEquals(
            listOf(TargetPackageInfo("com.example.notes", "My Notes", true, false), TargetPackageInfo("com.android.settings", "Settings", false, true)),
            messageToPackageInfo(DeviceMessage(2, payload.toByteArray())))
    }
}
