package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.utils.isValidIpAddress
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The address check the pair dialog and notification use, and the mDNS resolver's parsing of packets built here. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    @Test
    fun ipAddressCheck() {
        listOf("127.0.0.1", "192.168.0.1", "10.0.0.255", "0.0.0.0").forEach { assertTrue(it, isValidIpAddress(it)) }
        listOf("256.1.1.1", "1.2.3", "1.2.3.4.", "01.2.3.4", "1.2.3.4.5", "a.b.c.d", "", " 1.2.3.4").forEach { assertFalse(it, isValidIpAddress(it)) }
    }

    private fun DataOutputStream.name(vararg labels: String) {
        labels.forEach { writeByte(it.length); writeBytes(it) }
        writeByte(0)
    }

    private fun DataOutputStream.record(type: Int, data: ByteArray) {
        writeShort(type); writeShort(0x8001); writeInt(120); writeShort(data.size); write(data)
    }

    /** A question, then an SRV answer of [service] on [port] and an A record whose name points back to the SRV target. */
    private fun packet(service: String, port: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeShort(0); writeShort(0x8400); writeShort(1); writeShort(2); writeShort(0); writeShort(0)
            name(service, "_tcp", "local"); writeShort(12); writeShort(1)
            name("adb-X1", service, "_tcp", "local")
            val srv = ByteArrayOutputStream()
            DataOutputStream(srv).apply { writeShort(0); writeShort(0); writeShort(port); name("phone", "local") }
            val target = bytes.size() + 10 + 6 // where the SRV target name will start, after the fixed fields
            record(33, srv.toByteArray())
            writeShort(0xC000 or target); record(1, byteArrayOf(127, 0, 0, 1))
        }
        return bytes.toByteArray().copyOf(4096)
    }

    private data class Found(val name: String?, val port: Int?, val address: InetAddress?)

    private fun parse(data: ByteArray, wanted: String): Found {
        val resolver = MdnsSdResolver()
        val offset = resolver.parseQuestions(data, 12, 1)
        var name: String? = null; var port: Int? = null; var address: InetAddress? = null
        resolver.parseRecords(data, offset, 2, { n -> (n.split(".")[1] == wanted).also { if (it) name = n } }, { port = it }, { address = it })
        return Found(name, port, address)
    }

    @Test
    fun mdnsRecordsGiveServiceNamePortAndAddress() {
        assertEquals(Found("adb-X1._adb-tls-pairing._tcp.local", 40961, InetAddress.getByName("127.0.0.1")),
            parse(packet("_adb-tls-pairing", 40961), "_adb-tls-pairing"))
        // a service of another type stops the packet before its port and address
        assertEquals(Found(null, null, null), parse(packet("_adb-tls-connect", 5555), "_adb-tls-pairing"))
        // a compressed name pointing back at the record itself is refused
        val loop = byteArrayOf(0xC0.toByte(), 2, 0xC0.toByte(), 0)
        assertTrue(runCatching { MdnsSdResolver().getDomainNameWithByteLength(loop, 0) }.exceptionOrNull() is IllegalArgumentException)
    }
}
