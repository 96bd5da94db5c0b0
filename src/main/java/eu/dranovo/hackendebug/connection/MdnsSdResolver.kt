package eu.dranovo.hackendebug.connection

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Custom implementation of mdns-sd client/resolver.
 * Listens on a [MulticastSocket] joined to the mDNS group, parses the DNS packets manually
 * and holds a [WifiManager.MulticastLock] while running.
 */
class MdnsSdResolver {

    @Volatile
    private var running: Boolean = false

    @Volatile
    private var multicastLock: WifiManager.MulticastLock? = null

    @Volatile
    private var receiveSock: MulticastSocket? = null

    private val TAG = "MdnsSdResolver"

    private val mDnsPort: Int = 5353
    private val mDnsGroupAddress = "224.0.0.251"

    data class MDNSHeader(
        val isQuery: Boolean,
        val opcode: Int,
        val isAuthoritative: Boolean,
        val nQuestions: Int,
        val nAnswers: Int,
        val nAuthorityRecords: Int,
        val nAdditionalPrs: Int
    )

    /**
     * Finds the [NetworkInterface] that is associated with the active Wi-Fi connection.
     *
     * First tries to get the IP address through WifiManager; if that gives no interface, iterates through all
     * interfaces and returns the first one that is up, not a loopback, supports multicast, and has a name
     * containing "wlan" or "ap".
     */
    private fun getWifiNetworkInterface(context: Context): NetworkInterface? {
        return try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ip = wifiManager.connectionInfo.ipAddress

            if (ip != 0) {
                val inetAddress = InetAddress.getByAddress(
                    byteArrayOf(
                        (ip and 0xFF).toByte(),
                        (ip shr 8 and 0xFF).toByte(),
                        (ip shr 16 and 0xFF).toByte(),
                        (ip shr 24 and 0xFF).toByte()
                    )
                )
                NetworkInterface.getByInetAddress(inetAddress)?.let { return it }
            }

            // Fallback: 遍历网络接口寻找活动的无线接口
            Collections.list(NetworkInterface.getNetworkInterfaces()).find {
                // Matches any display name containing "wlan" or "ap" as a substring.
                it.isUp && !it.isLoopback && it.supportsMulticast() &&
                        (it.displayName.lowercase().contains("wlan") || it.displayName.lowercase()
                            .contains("ap"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseMdnsHeader(data: ByteArray): MDNSHeader {
        val buf = ByteBuffer.wrap(data)
        buf.order(ByteOrder.BIG_ENDIAN)

        // Counts sit at fixed offsets in the 12-byte header; a count above 32767 becomes negative,
        // and loops over it then run zero times.
        val nQuestions: Short = buf.getShort(4)
        val nAnswers: Short = buf.getShort(6)
        val nAuthorities: Short = buf.getShort(8)
        val nAdditionalPrs: Short = buf.getShort(10)

        return MDNSHeader(
            isQuery = isBitSet(data[2], 0),
            opcode = (data[2].toInt() and 0x78) shr 3,
            isAuthoritative = isBitSet(data[2], 5),
            nQuestions = nQuestions.toInt(),
            nAnswers = nAnswers.toInt(),
            nAuthorityRecords = nAuthorities.toInt(),
            nAdditionalPrs = nAdditionalPrs.toInt()
        )
    }

    /**
     * mDNS报文使用了域名压缩，报文中的域名可能以指针的形式指向前面已经出现过的域名
     * 该函数读取完整域名，并返回该域名在当前位置实际占用的字节数
     */
    fun getDomainNameWithByteLength(data: ByteArray, startOffset: Int): Pair<String, Int> {
        val lenData = 4098
        var offset = startOffset
        var domain: String = ""
        var isOffset = false
        // sum of used bytes
        var used = 0
        // pointer targets already followed for this name
        val visitedPointers = mutableSetOf<Int>()

        // Reads past the end of data throw IndexOutOfBoundsException, which the callers catch.
        while (offset < lenData) {
            // End of name
            if (data[offset].toInt() == 0) {
                // The terminating zero byte counts only if it is reached before any pointer.
                // Example: 03 'f' 'o' 'o' 00 gives ("foo", 5).
                if (!isOffset) {
                    used++
                }
                break
            }

            // Compression pointer
            if (isBitSet(data[offset], 7) && isBitSet(data[offset], 6)) {
                // A pointer takes 2 bytes where it appears; labels reached after following it live
                // elsewhere and add nothing to used.
                used += if (!isOffset) 2 else 0
                isOffset = true
                // Compression pointer: the low 6 bits of this byte and all 8 of the next form a
                // 14-bit offset from the packet start, e.g. C0 0C gives 12. The value is at most
                // 0x3FFF, so the Short/UShort conversions leave it unchanged.
                offset = ((data[offset].toInt() and 0b00111111) shl 8 or
                        (data[++offset].toInt() and 0xff)).toShort().toUShort().toInt()
                // Each pointer target may be followed once per name, so a pointer cycle throws
                // instead of looping forever.
                if (!visitedPointers.add(offset)) {
                    throw IllegalArgumentException("Compression pointer loop at offset $offset")
                }
                continue
            }

            // Label length byte; labels are read as US-ASCII and joined with dots, and the
            // trailing dot is removed on return.
            val dataLen = data[offset].toInt()
            domain += String(data, offset + 1, dataLen, Charsets.US_ASCII) + "."
            used += if (!isOffset) dataLen + 1 else 0
            offset += dataLen + 1
        }

        return domain.removeSuffix(".") to used
    }

    fun isBitSet(byte: Byte, bit: Int): Boolean {
        if (bit > 7)
            throw IndexOutOfBoundsException("Only 0-7 bits allowed")

        // shift the bit down and compare
        return (byte.toInt() shr bit) and 1 == 1
    }

    /**
     * Skips the question section and returns the offset right after it.
     */
    fun parseQuestions(data: ByteArray, startOffset: Int, nQuestions: Int): Int {
        var offset = startOffset

        for (i in 0 until nQuestions) {
            try {
                val (name, used) = getDomainNameWithByteLength(data, offset)
                val byteBuffer = ByteBuffer.wrap(data.copyOfRange(offset + used, offset + used + 10))
                byteBuffer.order(ByteOrder.BIG_ENDIAN)

                val type = byteBuffer.getShort(0)
                // A question is a name followed by type(2) and class(2). If a question throws,
                // offset is not advanced.
                offset += used + 4
            } catch (e: Exception) {
                Log.e(TAG, "error at question: $i")
                e.printStackTrace()
            }
        }

        return offset
    }

    @Throws(UnknownHostException::class)
    fun parseRecords(
        data: ByteArray, startOffset: Int, nRecords: Int,
        onCompleteName: (String) -> Boolean,
        onPort: (Int) -> Unit,
        onAddress: (InetAddress) -> Unit
    ) {
        var offset = startOffset
        // read answers, authorities and additional
        for (i in 0 until nRecords) {
            val (name, byteCount) = getDomainNameWithByteLength(data, offset)
            // Fixed record part after the name: type(2), class(2), TTL(4), data length(2), so the
            // data length sits at index 8 and the data starts 10 bytes in.
            val byteBuffer = ByteBuffer.wrap(
                data.copyOfRange(
                    offset + byteCount,
                    offset + byteCount + 10
                )
            )
            byteBuffer.order(ByteOrder.BIG_ENDIAN)

            // Data Length
            val dataLen = byteBuffer.getShort(8).toInt()

            if (dataLen > 0) {
                // Data
                val dataStartArray = offset + byteCount + 10
                val dataEndArray = offset + byteCount + 10 + dataLen
                val data =
                    data.copyOfRange(dataStartArray, dataEndArray)

                // Type
                val type = byteBuffer.getShort(0)

                // Type 1 is an A record whose data is a 4-byte IPv4 address; type 33 is SRV.
                if (type == 1.toShort()) {
                    val addr = InetAddress.getByAddress(data)
                    onAddress(addr)
                } else if (type == 33.toShort()) {

                    // Returning false skips the port and every remaining record in this packet.
                    val proceed = onCompleteName(name)
                    if (!proceed) {
                        break
                    }

                    val dataByteBuffer = ByteBuffer.wrap(data)
                    dataByteBuffer.order(ByteOrder.BIG_ENDIAN)
                    // SRV data is priority(2), weight(2), port(2), target. UShort keeps ports
                    // above 32767 positive, e.g. A0 01 gives 40961.
                    val port = dataByteBuffer.getShort(4).toUShort()

                    onPort(port.toInt())
                }
            }

            // Move past the name, the 10 fixed bytes and the record data.
            offset += byteCount + dataLen + 10
        }
    }

    /**
     * Starts the discovery of services.
     * @param context Android context, e.g. Activity/Application, used for acquiring [WifiManager.MulticastLock] and retrieving [WifiManager].
     * @param serviceTypes Service types to report, e.g. "_adb-tls-connect". Null or empty reports every service found.
     * @param reportOnlyOnce If report only the first time a service appears in the list.
     * @param onServiceFound Called on the main thread with each discovered [NsdServiceInfo].
     */
    suspend fun start(
        context: Context,
        serviceTypes: List<String>?,
        reportOnlyOnce: Boolean = true,
        onServiceFound: (NsdServiceInfo) -> Unit
    ) {

        // Closes any previous socket and releases any previous lock before reusing the fields.
        stop()

        // Acquire a multicast lock via WifiManager so mDNS packets are received by the device; it is released in stop().
        try {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifiManager.createMulticastLock("mdnsSdResolverLck")
            // With reference counting every acquire needs one release; stop() releases once and
            // clears the field.
            multicastLock?.setReferenceCounted(true)
            multicastLock?.acquire()
            Log.d(TAG, "Successfully acquired multicast lock")
        } catch (e: Exception) {
            Log.e(TAG, "Could not acquire multicast lock", e)
            e.printStackTrace()
        }

        this.running = true

        withContext(Dispatchers.IO) {
            try {
                val mdnsGroup = InetAddress.getByName(mDnsGroupAddress)
                // 创建 MulticastSocket
                receiveSock = MulticastSocket(null)
                receiveSock?.reuseAddress = true
                receiveSock?.broadcast = true
                receiveSock?.bind(InetSocketAddress(mDnsPort))

                // join网络，让内核知道我们需要广播数据包,
                // 加入 mDNS 多播组
                val ni = getWifiNetworkInterface(context)
                if (ni != null) {
                    Log.i(TAG, "Binding mDNS to interface: ${ni.displayName}")
                    receiveSock?.networkInterface = ni
                    receiveSock?.joinGroup(InetSocketAddress(mdnsGroup, mDnsPort), ni)
                } else {
                    Log.w(TAG, "Could not find WiFi interface, falling back to default joinGroup")
                    receiveSock?.joinGroup(mdnsGroup)
                }

                Log.i(TAG, "++++++++++resolver state = started")

                // Asks for the wanted services at once instead of waiting for their announcements.
                serviceTypes?.forEach {
                    try {
                        val query = createQueryPacket("$it._tcp.local", false)
                        receiveSock?.send(DatagramPacket(query, query.size, mdnsGroup, mDnsPort))
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not send mDNS query for $it: $e")
                    }
                }

                // Keeps track of services to only report newly found once when enabled = "reportOnlyOnce"
                val foundServices = mutableSetOf<NsdServiceInfo>()

                // receive() blocks, so clearing running alone does not end the loop; stop() also
                // closes the socket, and the resulting exception ends it through the outer catch.
                while (running) {
                    // 接收答复
                    val receiverBuffer = ByteArray(4096)
                    val receivePacket = DatagramPacket(receiverBuffer, receiverBuffer.size)
                    val netInterface = receiveSock?.networkInterface
                    Log.v(TAG, "Socket ready, waiting for packets on ${netInterface?.displayName}...")
                    
                    receiveSock?.receive(receivePacket)

                    Log.i(TAG, ">>> PACKET RECEIVED from ${receivePacket.address.hostAddress} | Size: ${receivePacket.length} bytes")
                    // Dump first few bytes to verify content
                    val headerDump = receiverBuffer.take(Math.min(receivePacket.length, 48)).joinToString(" ") { "%02X".format(it) }
                    Log.d(TAG, "Header Dump: $headerDump")

                    // Temporarily stored values for the next service found
                    var foundServiceName: String? = null
                    var foundPort: Int? = null
                    var foundAddress: InetAddress? = null
                    
                    try {
                        // This is the whole buffer, not just the received length; bytes past the
                        // length stay zero.
                        val data = receivePacket.data
                        
                        Log.d(TAG, "Received: " + data.size)
                        
                        val headers: MDNSHeader = parseMdnsHeader(receivePacket.data)

                        // 解析question
                        val offset =
                            parseQuestions(data, 12, headers.nQuestions)

                        // 解析资源记录
                        val nRecords = headers.nAnswers + headers.nAuthorityRecords + headers.nAdditionalPrs
                        

                        parseRecords(data, offset, nRecords,
                            onCompleteName = { name ->
                                Log.d(TAG, "Found some service: " + name)
                                val nameTokens = name.split(".")

                                if (serviceTypes.isNullOrEmpty() || nameTokens.getOrNull(1) in serviceTypes) {
                                    foundServiceName = name
                                    Log.d(TAG, "Found my service: " + name + " of type=" + nameTokens.getOrNull(1))
                                    true
                                }
                                else
                                    false
                            },
                            onPort = { port ->
                                Log.d(TAG, "Found port: " + port)
                                foundPort = port
                            },
                            onAddress = {addr ->
                                Log.d(TAG, "Found address: " + addr.hostAddress)
                                foundAddress = addr
                            }
                        )

                        
                        if (foundServiceName != null && foundPort != null && foundAddress != null) {

                            // Service found
                            val serviceInfo = NsdServiceInfo()
                            serviceInfo.serviceName = foundServiceName
                            serviceInfo.serviceType = foundServiceName?.split(".")?.get(1) ?: "" // like "_adb-tls-pairing"

                            // Parsed port number
                            serviceInfo.port = foundPort ?: -1

                            // Parsed IP address
                            serviceInfo.host = foundAddress

                            // Check if already reported in case reportOnlyOnce option is set
                            val serviceAlreadyReported = foundServices.count {
                                it.serviceName == foundServiceName &&
                                it.port == foundPort &&
                                it.host.hostAddress == foundAddress?.hostAddress
                            } == 1
                            
                            // Skips both the callback and adding to foundServices.
                            if (serviceAlreadyReported && reportOnlyOnce) {
                                continue
                            }

                            // Report service
                            withContext(Dispatchers.Main) {
                                onServiceFound(serviceInfo)
                            }

                            // Add so it is aware of the service has been already reported
                            foundServices.add(serviceInfo)
                        }


                    } catch (e: Exception) {
                        Log.e(TAG, "error:" + e)
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Log.i(TAG, "++++++++++resolver state = finished")
    }

    fun stop() {
        this.running = false
        
        try {
            receiveSock?.close()
            receiveSock = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            multicastLock?.release()
            multicastLock = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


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


    companion object {
        val ADB_NSD_PAIRING_SERVICE_TYPE = "_adb-tls-pairing"
        val ADB_NSD_CONNECTION_SERVICE_TYPE = "_adb-tls-connect"
    }
}
