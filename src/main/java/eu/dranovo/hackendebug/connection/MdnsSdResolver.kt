package eu.dranovo.hackendebug.connection

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Builds a single-question DNS query for PTR records, as used in mDNS service discovery.
 */
private fun createQueryPacket(serviceName: String, unicast: Boolean): ByteArray {
    val stream = ByteArrayOutputStream()
    val dataStream = DataOutputStream(stream)

    // Write Header
    dataStream.writeShort(0x0000) // ID (always 0 in multicast)
    dataStream.writeShort(0x0000) // Flags (0 = standard query)
    dataStream.writeShort(1)      // QDCOUNT (1 question)
    dataStream.writeShort(0)      // ANCOUNT
    dataStream.writeShort(0)      // NSCOUNT
    dataStream.writeShort(0)      // ARCOUNT

    // Write Question Section
    val labels = serviceName.split('.')
    for (label in labels) {
        // The length prefix counts UTF-8 bytes, not characters; writeByte keeps only the low 8
        // bits.
        val bytes = label.toByteArray(Charsets.UTF_8)
        dataStream.writeByte(bytes.size)
        dataStream.write(bytes)
    }
    dataStream.writeByte(0) // Null terminator for the name

    dataStream.writeShort(12)     // QTYPE: 12 (PTR record)

    // QCLASS: 1 (IN) or 32769 (If high bit is set, 0x8001, it asks for a UNICAST response)
    if (unicast) {
        dataStream.writeShort(32769)
    } else {
        dataStream.writeShort(1)
    }

    return stream.toByteArray()
}
