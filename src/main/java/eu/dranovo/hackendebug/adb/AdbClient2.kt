package eu.dranovo.hackendebug.adb

import android.util.Log
import eu.dranovo.hackendebug.files.FileInfo
import eu.dranovo.hackendebug.utils.readExactly
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import java.nio.charset.StandardCharsets
import java.security.InvalidParameterException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Every operation opens its own connection to the adb server. The only state is the token, so
 * close has nothing to release.
 */
class AdbClient2(
    /** Token appended to every service request sent to the adb server. */
    val clientToken: String,
) : Closeable {

    companion object {
        private const val TAG = "AdbClient2"

        /**
         * A serial equal to this marker is treated as absent when choosing a transport.
         */
        const val NO_SERIAL = "(no serial number)"

        private const val MAX_SERVICE_RESPONSE_BYTES = 8192

        /**
         * Packs four characters little-endian, first character in the lowest byte, so the bytes on
         * the wire read in order. For example, 'D','O','N','E' gives 0x454E4F44.
         */
        fun mkid(a: Char, b: Char, c: Char, d: Char): Int {
            return (a.code and 0xFF) or ((b.code and 0xFF) shl 8) or
                    ((c.code and 0xFF) shl 16) or ((d.code and 0xFF) shl 24)
        }

        private val ID_LIST = mkid('L', 'I', 'S', 'T')
        private val ID_STAT = mkid('S', 'T', 'A', 'T')
        /**
         * The trailing space is part of the four-byte id.
         */
        private val ID_LSTAT_V1 = mkid('L', 'S', 'T', ' ') // Note the space
        private val ID_LSTAT_V2 = mkid('L', 'S', 'T', '2')
        private val ID_SEND_V1 = mkid('S', 'E', 'N', 'D')
        private val ID_SEND_V2 = mkid('S', 'N', 'D', '2')
        private val ID_RECV_V1 = mkid('R', 'E', 'C', 'V')
        private val ID_RECV_V2 = mkid('R', 'C', 'V', '2')
        private val ID_DENT = mkid('D', 'E', 'N', 'T') // LIST v1 entry
        private val ID_DENT_V2 = mkid('D', 'N', 'T', '2') // LIST v2 entry
        private val ID_DONE = mkid('D', 'O', 'N', 'E')
        private val ID_DATA = mkid('D', 'A', 'T', 'A')
        private val ID_OKAY = mkid('O', 'K', 'A', 'Y')
        private val ID_FAIL = mkid('F', 'A', 'I', 'L')
        private val ID_QUIT = mkid('Q', 'U', 'I', 'T')

        // --- POSIX S_IF* File Type Constants ---
        private const val S_IFMT = 61440   // 0xF000 - Bit mask for file type
        private const val S_IFIFO = 4096    // 0x1000 - FIFO (named pipe)
        private const val S_IFCHR = 8192    // 0x2000 - Character device
        private const val S_IFDIR = 16384   // 0x4000 - Directory
        private const val S_IFBLK = 24576   // 0x6000 - Block device
        private const val S_IFREG = 32768   // 0x8000 - Regular file
        private const val S_IFLNK = 40960   // 0xA000 - Symbolic link
        private const val S_IFSOCK = 49152  // 0xC000 - Socket

        // --- POSIX Permission Bit Constants ---
        private const val S_ISUID = 2048    // 0x0800 - Set user ID on execution
        private const val S_ISGID = 1024    // 0x0400 - Set group ID on execution
        private const val S_ISVTX = 512     // 0x0200 - Sticky bit

        private const val S_IRUSR = 256     // 0x0100 - Read by owner
        private const val S_IWUSR = 128     // 0x0080 - Write by owner
        private const val S_IXUSR = 64      // 0x0040 - Execute by owner
        private const val S_IRWXU = S_IRUSR or S_IWUSR or S_IXUSR // 0700

        private const val S_IRGRP = 32      // 0x0020 - Read by group
        private const val S_IWGRP = 16      // 0x0010 - Write by group
        private const val S_IXGRP = 8       // 0x0008 - Execute by group
        private const val S_IRWXG = S_IRGRP or S_IWGRP or S_IXGRP // 0070

        private const val S_IROTH = 4       // 0x0004 - Read by others
        private const val S_IWOTH = 2       // 0x0002 - Write by others
        private const val S_IXOTH = 1       // 0x0001 - Execute by others
        private const val S_IRWXO = S_IROTH or S_IWOTH or S_IXOTH // 0007

        /**
         * Requires the "/prefix" after the address, as printed by "ip addr".
         */
        private val IPV4_ADDRESS_PATTERN = Regex("""\binet\s+(\d{1,3}(?:\.\d{1,3}){3})/""")
        private val IPV4_EXACT_PATTERN = Regex("""\d{1,3}(?:\.\d{1,3}){3}""")
    }

    /**
     * Calls inside the class resolve to this member rather than the companion function of the same
     * signature. For ASCII characters both give the same value, since no code exceeds 0xFF.
     */
    private fun mkid(a: Char, b: Char, c: Char, d: Char): Int {
        return a.code or (b.code shl 8) or (c.code shl 16) or (d.code shl 24)
    }

    private suspend fun readShellText(device: AndroidDevice, command: String): String {
        val output = StringBuilder()
        val connection = connectShell(device, command)
        try {
            // disconnect runs in finally, so the shell connection is released even when reading
            // throws.
            connection.read(5000) { output.append(it) }
        } finally {
            connection.disconnect()
        }
        return output.toString()
    }

    /** Returns IPv4 addresses reported by the device, excluding loopback addresses. */
    suspend fun deviceIpv4Addresses(device: AndroidDevice): List<String> {
        val interfaceAddresses =
            readShellText(device, "ip -o -4 addr show scope global")
                .let { IPV4_ADDRESS_PATTERN.findAll(it).map { match -> match.groupValues[1] } }
                .filterNot { address -> address.startsWith("127.") }
                .distinct()
                .toList()
        if (interfaceAddresses.isNotEmpty()) return interfaceAddresses

        // Used only when no interface address was found. After trimming, the property must be
        // exactly a dotted quad; an empty reply gives an empty list.
        val propertyAddress = readShellText(device, "getprop dhcp.wlan0.ipaddress").trim()
        return if (
            IPV4_EXACT_PATTERN.matches(propertyAddress) &&
            !propertyAddress.startsWith("127.")
        ) listOf(propertyAddress) else emptyList()
    }

    /** Connects to the adb server on the local host. */
    private fun connectAdbServer(
        connectTimeoutMs: Int = 7000,
        readTimeoutMs: Int = 10000
    ): java.net.Socket {
        val socket = java.net.Socket()
        // Port 5040 on the local host. soTimeout makes every later blocking read on this socket
        // throw SocketTimeoutException after readTimeoutMs.
        socket.connect(InetSocketAddress(InetAddress.getLocalHost(), 5040), connectTimeoutMs)
        socket.soTimeout = readTimeoutMs
        return socket
    }

    /**
     * Connects to a specific device on the local `adb server` network
     * and opens a socket connection to a given adb `service`.
     * The method does not close the connection in case of success.
     * Callers have to close the connection when they are done with the socket.
     */
    private fun adbConnect(device: AndroidDevice?, service: String): java.net.Socket {
        // The transport must be selected before the service request is written. The server answers
        // each one with its own status on the same stream.
        val dockSocket = connectAdbServer()
        try {
            setTransport(dockSocket, device)

            val wrappedService = wrapService(service)
            // Kotlin's toByteArray() defaults to UTF-8, which matches the byte count encoded by
            // wrapService.
            dockSocket.getOutputStream().write(wrappedService.toByteArray())

            Log.e(TAG, "Connecting: $service")

            // If we're not reading output data from the adb server, we should check our stream for
            // status. If the status check is fine, we know we are connected and ready.
            // If there is no matching status response, we throw an exception.
            if (!readStatus(dockSocket.getInputStream())) {
                throw RuntimeException("Status read failed when trying to connect service: $service")
            }
        } catch (e: Exception) {
            dockSocket.close()
            throw e
        }
        return dockSocket
    }

    @Throws(IOException::class)
    private fun setTransport(dockSocket: java.net.Socket, device: AndroidDevice?): Long {

        // For a given device.serial, setup the appropriate `set-transport` command,
        // otherwise leave the transport command ambiguous (any)
        val command: String =
            if (device?.serial != null && !device.serial.isNullOrBlank() && device.serial != NO_SERIAL) {
                "host:tport:serial:" + device.serial
            } else if (device?.devpath != null && !device.devpath.isNullOrBlank()) {
                "host:tport:serial:" + device.devpath
            } else {
                "host:tport:any"
            }

        Log.d(TAG, "settransport=$command")
        dockSocket.getOutputStream().write((wrapService(command)).toByteArray())
        val inputStream = dockSocket.getInputStream()
        val okay = readStatus(inputStream)
        if (!okay) {
            throw RuntimeException("Could not switch transport")
        }
        // After OKAY, the server sends an 8-byte little-endian transport id. It must be consumed
        // here so the next status read on this socket starts at the right byte.
        val bytesIn = ByteArray(8)
        readExactly(inputStream, bytesIn, 8)
        val bb = ByteBuffer.wrap(bytesIn).order(ByteOrder.LITTLE_ENDIAN)
        return bb.long
    }

    /**
     * Prefixes the request with its UTF-8 byte length as 4 lowercase hex digits, followed by the
     * service and the token. For example, "host:features" (13 bytes) plus "sxtoken:ab" (10 bytes)
     * gives "0017host:featuressxtoken:ab". padStart never truncates, so requests must stay under
     * 65536 bytes to keep a 4-digit prefix.
     */
    private fun wrapService(service: String): String {
        val token = "sxtoken:${clientToken}"
        val fullCommand = service + token // service + token
        // Convert full (UTF8) string to bytes so we can use byte length.
        val bytes = fullCommand.toByteArray(StandardCharsets.UTF_8)

        // Encode the length of *bytes* (not chars) as 4 hex chars and pad to 4 if needed.
        val hexLen = bytes.size.toString(16).padStart(4, '0')
        return hexLen + fullCommand
    }

    @Throws(IOException::class)
    private fun readProtocolString(inStream: InputStream): String {
        //name len
        val bytes = ByteArray(4)
        readExactly(inStream, bytes, 4)
        // Four ASCII hex digits: "000c" means 12. Non-hex input throws NumberFormatException.
        val len = bytes.decodeToString().toInt(16)
        // name
        val bytesName = ByteArray(len)
        readExactly(inStream, bytesName, len)
        return bytesName.decodeToString()
    }

    @Throws(IOException::class)
    private fun readStatus(inStream: InputStream): Boolean {
        val statusBytes = ByteArray(4)
        readExactly(inStream, statusBytes, 4)
        val status = statusBytes.decodeToString()
        // Use string comparison for status codes
        if (status == "OKAY") {
            return true
        } else if (status == "FAIL") {
            // When FAIL, the next 4 bytes are the length of the error message
            val error = readProtocolString(inStream)
            Log.e(TAG, "Failed to read status: $error")
            // Throw RuntimeException or a more specific ADB exception
            throw RuntimeException(error)
        } else {
            val s = "Unknown ADB status: $status"
            Log.e(TAG, s)
            // Throw RuntimeException or a more specific ADB exception
            throw RuntimeException(s)
        }
    }

    private fun adbQuery(dockSocket: java.net.Socket, service: String): String {
        val wrappedService = wrapService(service)
        dockSocket.getOutputStream().write(wrappedService.toByteArray())
        // Closing a socket's input stream closes the socket itself, so this socket is spent after
        // one query and the server's reply is read exactly once: a status, then a length-prefixed
        // string.
        return dockSocket.getInputStream().use { stream ->
            readStatus(stream)
            readProtocolString(stream)
        }
    }

    private fun formatHostString(service: String, device: AndroidDevice?, transportId: Long? = null): String {
        return when {
            // Same precedence as setTransport. transportId is used only when neither serial nor
            // devpath is usable.
            device?.serial != null && !device.serial.isNullOrBlank() && device.serial != NO_SERIAL -> "host-serial:${device.serial}:$service"
            device?.devpath != null && !device.devpath.isNullOrBlank() -> "host-serial:${device.devpath}:$service"
            transportId != null -> "host-transport-id:$transportId:$service"
            else -> "host:$service"
        }
    }

    private fun queryFeatures(device: AndroidDevice?): String {
        val service = formatHostString("features", device)
        return connectAdbServer().use { socket -> adbQuery(socket, service) }
    }

    @Throws(IOException::class)
    private fun execServiceAndClose(device: AndroidDevice?, service: String) {
        // The request is written and the socket closed without reading any reply, so server errors
        // are not seen here.
        connectAdbServer().use { socket ->
            setTransport(socket, device)
            socket.getOutputStream().write(wrapService(service).toByteArray())
        }
    }

    /**
     * @param args the shell command words.
     */
    fun connectShell(device: AndroidDevice?, vararg args: String): ShellConnection {
        // Each word is followed by a space, then a leading "shell " is removed. ("shell", "ls",
        // "-l") becomes "shell ls -l ", then "ls -l". Words are not quoted here, so callers pass
        // shellQuote-d values.
        return connectShell(
            device,
            args.joinToString("") { "$it " }.removePrefix("shell ").trim())
    }

    fun connectShell(device: AndroidDevice?, command: String): ShellConnection {
        Log.d(TAG, "tstxy command=$command")
        // Each shell costs an extra server connection to read the feature list first. The chosen
        // service form and the same v2 flag go with the socket to ShellConnection.
        val v2 = queryFeatures(device).contains("shell_v2")
        val service = (if (v2) "shell,v2,raw" else "shell") + ":" + command
        return ShellConnection(adbConnect(device, service), v2)
    }

    /**
     * @param args the logcat arguments
     * equivelant to "logcat ${args.joinToString(" ")}" like `logcat -c` or `logcat -d -s "someTag:someLevel"`
     */
    fun connectLogcat(device: AndroidDevice?, vararg args: String): ShellConnection {
        val commandStr = "logcat ${args.joinToString(" ")}".trim()
        Log.d(TAG, "tstxy connecting logcat: $commandStr")
        return connectShell(device, commandStr)
    }

    fun openInteractiveShell(device: AndroidDevice?): ShellConnection {
        Log.d(TAG, "tstxy opening interactive shell")
        val service = "shell:"
        Log.d(TAG, "tstxy service=$service")
        // Always the v1 "shell:" service with an empty command. No features query is made.
        return ShellConnection(adbConnect(device, service), false)
    }

    /**
     * Executes a `shell` command. (if the first argument is 'shell').
     * */
    fun exec(
        device: AndroidDevice?,
        vararg command: String
    ): ShellConnection {
        if (command.isEmpty()) throw InvalidParameterException("No command provided");
        when (val verb = command[0]) {
            "devices" -> {
                // Only an optional "-l" is accepted. "devices" with "-l" becomes the service
                // "host:devices-l".
                val args = if (command.size == 2) when (val arg1 = command[1]) {
                    "-l" -> arg1
                    else -> throw InvalidParameterException("Unknown command ${command.joinToString(" ")}");
                } else "";
                return ShellConnection(adbConnect(device, "host:$verb$args"), false)
            }
            else -> if (verb.trim() == "shell") return connectShell(device, *command)
        }

        throw RuntimeException("Could not execute command")
    }

    fun reconnect(device: AndroidDevice): String {
        val serial = device.serial?.trim().orEmpty()
        require(serial.isNotEmpty()) { "Cannot reconnect a device without a serial" }
        // A serial containing ':' is taken as a network target. Fastboot targets are refused.
        require(!device.isFastboot && ':' in serial) { "Only wireless ADB targets can be reconnected" }
        return connectAdbServer(3_000, 7_000).use {
            adbQuery(it, "host-serial:$serial:reconnect")
        }
    }

    fun disconnect(device: AndroidDevice): String {
        val serial = device.serial?.trim().orEmpty()
        require(serial.isNotEmpty()) { "Cannot disconnect a device without a serial" }
        require(!device.isFastboot && ':' in serial) { "Only wireless ADB targets can be disconnected" }
        return connectAdbServer(3_000, 7_000).use {
            adbQuery(it, "host:disconnect:$serial")
        }
    }

    fun connect(ip: String, port: Int): String {
        Log.d(TAG, "Connect to $ip:$port...")
        val service = "host:connect:$ip:$port"
        return connectAdbServer(7_000, 20_000).use { socket -> adbQuery(socket, service) }
    }

    /** Configures the connected device's ADB daemon to listen for network connections on the
     *  requested port. */
    fun enableTcpip(device: AndroidDevice, port: Int = 5555): String {
        require(!device.isFastboot) { "Fastboot targets do not provide wireless ADB" }
        require(port in 1..65535) { "Invalid TCP port: $port" }
        val socket = adbConnect(device, "tcpip:$port")
        return socket.use {
            it.soTimeout = 7_000
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(512)
            try {
                // The cap is checked before each 512-byte read, so the collected output can reach
                // 8192 + 511 = 8703 bytes. A timeout after some output returns what arrived; a
                // timeout with nothing received rethrows.
                while (output.size() < MAX_SERVICE_RESPONSE_BYTES) {
                    val count = it.getInputStream().read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
            } catch (e: SocketTimeoutException) {
                if (output.size() == 0) throw e
            }
            output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    fun pair(ip: String, port: Int, code: String): String {
        Log.d(TAG, "Pair with $ip:$port...")
        val service = "host:pair:${code}:${ip}:$port"
        Log.d(TAG, "Attempting to pair with $ip:$port")
        return connectAdbServer(7_000, 20_000).use { socket -> adbQuery(socket, service) }
    }

    @Throws(IOException::class)
    suspend fun listFiles(
        device: AndroidDevice?,
        path: String
    ): List<FileInfo> {
        val files = mutableListOf<FileInfo>()
        Log.i(TAG, "Listing files for path: '$path' on device: ${device?.serial ?: "default"}")
        // One listing header is five little-endian 4-byte fields: id, mode, size, mtime and name
        // length. The buffer is reused for every entry, and fields are read by absolute index.
        val byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        val socket = adbConnect(device, "sync:")
        socket.use {
            // The socket is closed at the end of this use block
            val outStream = socket.getOutputStream()
            val inStream = socket.getInputStream()
            val outputChannel = Channels.newChannel(outStream)

            Log.d(TAG, "listFiles: Sending LIST request for path: $path")
            // Send LIST request for the given path
            sendRequest(outputChannel, ID_LIST, path)

            // Process responses until DONE
            while (true) {
                byteBuffer.clear()
                try {
                    // Read the fixed-size part: id(4) + mode(4) + size(4) + time(4) + namelen(4)
                    readExactly(inStream, byteBuffer.array(), 20)
                } catch (e: EOFException) {
                    Log.w(
                        TAG,
                        "EOF received while expecting DENT/DONE for path '$path'.",
                        e
                    )
                    // The connection closed early; finish with whatever was collected.
                    if (files.isEmpty()) {
                        Log.w(
                            TAG,
                            "EOF before any DENT entries received for path '$path'. Returning empty list (or consider throwing)."
                        )
                    } else {
                        Log.w(TAG, "EOF after receiving ${files.size} entries. Finishing list.")
                    }
                    break // Break loop on EOF
                } catch (e: IOException) {
                    Log.e(
                        TAG,
                        "IOException reading DENT/DONE structure for path '$path'",
                        e
                    )
                    throw e // Re-throw other IO errors
                }

                byteBuffer.position(0)
                val respId = byteBuffer.getInt()
                Log.v(
                    TAG,
                    "listFiles loop: Read ${byteBuffer.limit()} bytes, Parsed ID=${idToString(respId)} (int=$respId)"
                )

                if (respId == ID_DONE) {
                    Log.d(TAG, "listFiles: Received DONE signal for path: $path")
                    break // End of list
                }

                // Only v1 DENT entries are accepted. Any other id, including DENT_V2, aborts the
                // whole listing.
                if (respId != ID_DENT) {
                    val errorMsg =
                        "Unexpected identifier ${idToString(respId)} (int=$respId) received where DENT/DONE expected for path '$path'. Protocol error."
                    Log.e(TAG, errorMsg)
                    // Log the bytes we read to help diagnose
                    Log.e(TAG, "Raw data read: ${byteBuffer.array().toHex()}")
                    throw RuntimeException(errorMsg) // Terminate on unexpected protocol data
                }

                // Parse DENT fields
                val mode = byteBuffer.getInt(4)
                val fileSize = byteBuffer.getInt(8)
                val modTimeSecs = byteBuffer.getInt(12)
                val nameLen = byteBuffer.getInt(16)

                // Name length sanity check
                if (nameLen <= 0 || nameLen > 4096) { // Also check upper bound
                    val errorMsg =
                        "Received DENT entry with invalid name length: $nameLen for path '$path'."
                    Log.e(TAG, errorMsg)
                    Log.e(TAG, "Problematic DENT data: ${byteBuffer.array().toHex()}")
                    // Terminate processing, as the stream is likely corrupt
                    throw RuntimeException(errorMsg)
                }

                // Read the entry name
                val nameBytes = ByteArray(nameLen)
                try {
                    readExactly(inStream, nameBytes, nameLen)
                } catch (e: IOException) {
                    Log.e(
                        TAG,
                        "IOException reading filename (length $nameLen) for path '$path'",
                        e
                    )
                    throw e // Re-throw if we can't read the filename
                }
                val entryName = String(nameBytes, Charsets.UTF_8)

                Log.v(
                    TAG,
                    "listFiles: -> Entry: name='$entryName', mode=$mode (0${Integer.toOctalString(mode)}), size=$fileSize, mtime=$modTimeSecs, namelen=$nameLen"
                )
                if (entryName == "." || entryName == "..") {
                    continue
                }

                val fileInfo = FileInfo()
                fileInfo.name = entryName
                fileInfo.permission = formatPermissions(mode)
                val is_directory = (mode and S_IFMT) == S_IFDIR
                fileInfo.isDirectory = is_directory
                fileInfo.owner = "--"
                fileInfo.group = "--"
                fileInfo.size = fileSize.toUInt().toString()
                fileInfo.modified = formatEpochSeconds(modTimeSecs.toLong())
                fileInfo.linksTo = null
                // Construct full symlink path properly
                fileInfo.fullPath = path.removeSuffix("/") + "/" + entryName
                val is_symlink = (mode and S_IFMT) == S_IFLNK
                // Every symlink costs two more shell connections, ls -ld and then test -d on its
                // target, so listing time grows with the number of links. Any failure in resolving
                // the link leaves linksTo as "<Error>".
                if (is_symlink) {
                    try {
                        // Resolve the target via ls -ld
                        val targetPathLs = getSymlinkTargetViaLs(device, fileInfo.fullPath)
                        fileInfo.linksTo = targetPathLs

                        try {
                            if (!fileInfo.linksTo.isNullOrBlank()) {
                                fileInfo.isDirectory = checkIfDirectoryViaShell(device, fileInfo.fullPath)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Log.d(TAG, "Symlink ${fileInfo.name} -> ${fileInfo.linksTo}")
                    } catch (t: Exception) {
                        t.printStackTrace()
                        Log.e(
                            TAG,
                            "Failed to get target for symlink ${fileInfo.fullPath}",
                            t
                        )
                        fileInfo.linksTo = "<Error>"
                    }
                } else {
                    fileInfo.linksTo = null
                }
                files.add(fileInfo)
            }
        } // socket.use closes the socket here.

        Log.i(TAG, "Finished listing for path: '$path'. Found ${files.size} items.")
        // Directories first, then by name
        return files.sortedWith(compareBy({ !it.isDirectory }, { it.name }))
    }

    /**
     * Pushes a stream to the device via ADB sync.
     * @param fileSize Size of the file to send (in bytes)
     */
    @Throws(IOException::class)
    fun push(
        device: AndroidDevice?,
        srcFileStream: InputStream,
        destFilePath: String,
        fileSize: Long,
        onProgress: ((Float) -> Unit)? = null
    ) {
        // Sync push order: SEND with "path,mode", any number of DATA chunks, then DONE carrying an
        // mtime. Only after DONE is the status read.
        val socket = adbConnect(device, "sync:")
        socket.getOutputStream().use { outStream ->
            // The output stream (and with it the socket) is closed at the end of this use block
            val outChannel = Channels.newChannel(outStream)
            // 33152 = 0x8180, which is S_IFREG (0x8000) plus permission bits 0600 (0x180).
            val argPayload = "$destFilePath,33152" // Regular file, mode 0600
            sendRequest(outChannel, ID_SEND_V1, argPayload)
            val transferBuffer = ByteArray(6144)
            var bytesRead: Int
            while (srcFileStream.read(transferBuffer).also { bytesRead = it } != -1) {
                // Each DATA message is an 8-byte header plus the chunk, at most 8 + 6144 = 6152
                // bytes.
                val dataMsgBuffer = ByteBuffer.allocate(4 + 4 + bytesRead).order(
                    ByteOrder.LITTLE_ENDIAN
                )
                dataMsgBuffer.putInt(ID_DATA)
                dataMsgBuffer.putInt(bytesRead)
                dataMsgBuffer.put(transferBuffer.copyOf(bytesRead))
                dataMsgBuffer.flip()
                outChannel.write(dataMsgBuffer) // Write DATA msg
                if (onProgress != null) {
                    // Reports the share of this chunk in the whole file
                    val progress = bytesRead.toFloat() / fileSize
                    onProgress.invoke(progress)
                }
            }
            // The device file's mtime is set to the current time in seconds, not the source's
            // time.
            val lastModifiedTime = (System.currentTimeMillis() / 1000).toInt()
            val doneBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            doneBuffer.putInt(ID_DONE)
            doneBuffer.putInt(lastModifiedTime)
            doneBuffer.flip()
            outChannel.write(doneBuffer)
            // Closing this input stream closes the socket. The sync reply is an id and a 4-byte
            // little-endian length; a FAIL's message follows and is thrown.
            socket.getInputStream().use { inStream ->
                val reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                readExactly(inStream, reply.array(), 8)
                if (reply.getInt(0) == ID_FAIL) {
                    val error = ByteArray(reply.getInt(4)).also { readExactly(inStream, it, it.size) }.decodeToString()
                    Log.e(TAG, "Failed to read status: $error")
                    throw RuntimeException(error)
                }
                if (reply.getInt(0) != ID_OKAY) {
                    throw RuntimeException("Could not push to $destFilePath")
                }
            }
        }
    }

    fun forward(
        device: AndroidDevice?,
        local: String,
        remote: String,
    ): Boolean {
        val service = formatHostString("forward:$local;$remote", device)
        try {
            // Any exception, including a FAIL status from the server, is reported as false.
            adbConnect(device, service).close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun forwardList(device: AndroidDevice?): String {
        val service = formatHostString("list-forward", device)
        return connectAdbServer().use { socket -> adbQuery(socket, service) }
    }

    @Throws(IOException::class)
    fun forwardRemove(device: AndroidDevice?, local: String? = null) {
        // A null or blank local spec removes every forward.
        val service = if (local.isNullOrBlank()) {
            formatHostString("killforward-all", device)
        } else {
            formatHostString("killforward:$local", device)
        }
        execServiceAndClose(device, service)
    }

    @Throws(IOException::class)
    fun forwardRemoveAll(device: AndroidDevice?) = forwardRemove(device)

    /**
     * Removes this device's forwards whose local side is one of the given tcp ports; a port with
     * no forward is skipped.
     */
    suspend fun killPortForward(ports: List<Int>, device: AndroidDevice?) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val listed = try { forwardList(device) } catch (e: Exception) { "" }
        ports.filter { listed.contains(" tcp:$it ") }.forEach {
            try { forwardRemove(device, "tcp:$it") } catch (e: Exception) { e.printStackTrace() }
        }
    }

    fun getDevices(): List<AndroidDevice> {
        val result = try {
            // Any failure reaching the server is treated as no devices.
            connectAdbServer().use { sock -> adbQuery(sock, "host:devices-l") }
        } catch (e: Exception) {
            null
        }
        val devices = mutableListOf<AndroidDevice>()
        Log.d(TAG, "tstxy got devices: $result")
        if (result.isNullOrBlank()) {
            return devices
        }
        // Records are split on ";\n" and fields on "\t@". Only records with exactly six fields
        // become devices; others are dropped silently.
        result.split(";\n").forEach {
            val fields = it.split("\t@")
            if (fields.size == 6) {
                val device = AndroidDevice()
                device.serial = fields[0]
                device.stateStr = fields[1]
                device.devpath = fields[2]
                device.product = fields[3]
                device.model = fields[4]
                device.device = fields[5]
                devices.add(device)
            }
        }

        return devices
    }

    val devices: List<AndroidDevice> @JvmName("devicesProperty") get() = getDevices()

    override fun close() {
    }

    @Throws(IOException::class)
    private fun sendRequest(
        channel: WritableByteChannel,
        id: Int,
        path: String
    ) {
        // Sync request layout is id, byte length, then the UTF-8 bytes, all little-endian. LIST
        // "/sdcard" is 8 + 7 = 15 bytes.
        val pathBytes = path.toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.allocate(8 + pathBytes.size).order(
            ByteOrder.LITTLE_ENDIAN
        )
        buffer.putInt(id)
        buffer.putInt(pathBytes.size)
        buffer.put(pathBytes)
        buffer.flip()
        channel.write(buffer)
    }

    private fun formatEpochSeconds(epochSeconds: Long): String {
        if (epochSeconds == 0L) return "1970-01-01 00:00"
        return try {
            val date = Date(epochSeconds * 1000L) // Convert seconds to milliseconds
            // Use a standard, locale-independent format.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            sdf.format(date)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to format epoch seconds: $epochSeconds", e)
            "????" // Return placeholder on error
        }
    }

    /**
     * Helper function to decode POSIX mode bits into the standard string representation
     * (e.g., "drwxr-xr-x", "-rw-------", "lrwxrwxrwx").
     *
     * @param mode The 32-bit integer representing file type and permissions.
     * @return The formatted permission string.
     */
    private fun formatPermissions(mode: Int): String {
        // 040755 (16877) gives "drwxr-xr-x". Setuid without owner execute shows 'S', so 0104644
        // gives "-rwSr--r--".
        val sb = StringBuilder("----------") // Start with default string "-" placeholders

        // 1. File Type
        when (mode and S_IFMT) { // Use the S_IFMT constant (0xF000)
            S_IFDIR -> sb.setCharAt(0, 'd')
            S_IFLNK -> sb.setCharAt(0, 'l')
            S_IFBLK -> sb.setCharAt(0, 'b') // Block device
            S_IFCHR -> sb.setCharAt(0, 'c') // Character device
            S_IFIFO -> sb.setCharAt(0, 'p') // Named pipe (FIFO)
            S_IFSOCK -> sb.setCharAt(0, 's') // Socket
            S_IFREG -> sb.setCharAt(0, '-') // Regular file (already default '-')
            else -> sb.setCharAt(0, '?') // Unknown type
        }

        // 2. Owner Permissions (rwx)
        if ((mode and S_IRUSR) != 0) sb.setCharAt(1, 'r')
        if ((mode and S_IWUSR) != 0) sb.setCharAt(2, 'w')
        if ((mode and S_ISUID) != 0) { // Set UID bit
            if ((mode and S_IXUSR) != 0) sb.setCharAt(3, 's') else sb.setCharAt(3, 'S')
        } else {
            if ((mode and S_IXUSR) != 0) sb.setCharAt(3, 'x')
        }

        // 3. Group Permissions (rwx)
        if ((mode and S_IRGRP) != 0) sb.setCharAt(4, 'r')
        if ((mode and S_IWGRP) != 0) sb.setCharAt(5, 'w')
        if ((mode and S_ISGID) != 0) { // Set GID bit
            if ((mode and S_IXGRP) != 0) sb.setCharAt(6, 's') else sb.setCharAt(6, 'S')
        } else {
            if ((mode and S_IXGRP) != 0) sb.setCharAt(6, 'x')
        }

        // 4. Other Permissions (rwx)
        if ((mode and S_IROTH) != 0) sb.setCharAt(7, 'r')
        if ((mode and S_IWOTH) != 0) sb.setCharAt(8, 'w')
        if ((mode and S_ISVTX) != 0) { // Sticky bit
            if ((mode and S_IXOTH) != 0) sb.setCharAt(9, 't') else sb.setCharAt(9, 'T')
        } else {
            if ((mode and S_IXOTH) != 0) sb.setCharAt(9, 'x')
        }

        return sb.toString()
    }

    /**
     * Resolves a symlink target with the sync LSTAT (v1) request.
     * @return Target path string, empty if the reported target length is 0.
     */
    @Throws(IOException::class, RuntimeException::class)
    private fun getSymlinkTargetLstatV1(device: AndroidDevice?, symlinkPath: String): String {
        Log.d(TAG, "Querying LSTAT_V1 for: $symlinkPath")
        return try {
            adbConnect(device, "sync:").use { socket ->
                val outStream = socket.getOutputStream()
                val inStream = socket.getInputStream()
                val outputChannel = Channels.newChannel(outStream)
                sendRequest(outputChannel, ID_LSTAT_V1, symlinkPath)

                val idBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                readExactly(inStream, idBuffer.array(), 4)
                val respId = idBuffer.getInt()
                if (respId != ID_STAT) {
                    if (respId != ID_FAIL) {
                        throw RuntimeException(
                            "Unexpected response ID ${idToString(respId)} received for LSTAT_V1 on '$symlinkPath', expected STAT."
                        )
                    }
                    // FAIL carries a length-prefixed error message
                    val lengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    readExactly(inStream, lengthBuffer.array(), 4)
                    val errorLen = lengthBuffer.getInt()
                    // FAIL with a zero or negative length is reported without reading further.
                    if (errorLen <= 0) {
                        throw RuntimeException("LSTAT_V1 failed for '$symlinkPath' with empty error message.")
                    }
                    val errorBytes = ByteArray(errorLen)
                    readExactly(inStream, errorBytes, errorLen)
                    val error = String(errorBytes, StandardCharsets.UTF_8)
                    throw RuntimeException("LSTAT_V1 failed for '$symlinkPath'. Server error: $error")
                }

                // Remaining STAT fields: mode(4) + size(4) + time(4); size is taken as the target length
                val statBuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                readExactly(inStream, statBuffer.array(), 12)
                // The size field of the STAT reply is used as the length of the target bytes that
                // follow it.
                val targetLen = statBuffer.getInt(4)
                if (targetLen < 0 || targetLen > 4096) {
                    throw RuntimeException("LSTAT_V1 received invalid target length $targetLen for '$symlinkPath'")
                }
                if (targetLen == 0) {
                    Log.w(TAG, "LSTAT_V1 returned target length 0 for '$symlinkPath'. Assuming empty target.")
                    return@use ""
                }
                val targetBytes = ByteArray(targetLen)
                readExactly(inStream, targetBytes, targetLen)
                val target = String(targetBytes, StandardCharsets.UTF_8)
                Log.d(TAG, "LSTAT_V1 successful for '$symlinkPath', target: '$target'")
                target
            }
        } catch (e: EOFException) {
            // EOFException is a subclass of IOException, so this catch must come before the
            // IOException one. An early close is rethrown as an IOException naming the path.
            Log.e(TAG, "EOFException during LSTAT_V1 for $symlinkPath", e)
            throw IOException("Connection closed unexpectedly during LSTAT_V1 for $symlinkPath", e)
        } catch (e: IOException) {
            Log.e(TAG, "IOException during LSTAT_V1 for $symlinkPath", e)
            throw e
        } catch (e: RuntimeException) {
            Log.e(TAG, "RuntimeException during LSTAT_V1 for $symlinkPath", e)
            throw e
        }
    }

    private suspend fun checkIfDirectoryViaShell(device: AndroidDevice?, pathToCheck: String?): Boolean {
        // Blank paths and "/" return false without a shell call. Exit code 0 means directory, and
        // any error also gives false.
        if (pathToCheck.isNullOrBlank() || pathToCheck == "/") return false
        Log.d(TAG, "Checking if directory via 'test -d': $pathToCheck")
        return try {
            val resultCode = exec(device, "shell", "test", "-d", shellQuote(pathToCheck)).read {}
            (resultCode == 0).also { Log.d(TAG, "'test -d $pathToCheck' exit code: $resultCode. Is directory: $it") }
        } catch (t: Exception) {
            Log.e(TAG, "Error running 'test -d' for '$pathToCheck'", t)
            false
        }
    }

    /**
     * Executes `ls -ld` via shell to get symlink target.
     * @return Target path string, or null on non-fatal parsing/not-a-symlink failures.
     * @throws Exception on errors during connection/read/execution (e.g., IOException, TimeoutException).
     */
    @Throws(Exception::class)
    private suspend fun getSymlinkTargetViaLs(
        device: AndroidDevice?,
        symlinkPath: String
    ): String? { // Return null ONLY if parsing fails or it's not a link
        Log.d(TAG, "Querying ls -ld for: $symlinkPath")
        val stdourBuilder = StringBuilder() // To capture output
        return try {
            val exitCode = exec(device, "shell", "ls", "-ld", shellQuote(symlinkPath)).read {
                outputChunk -> stdourBuilder.append(outputChunk)
            }
            val lsOutput = stdourBuilder.toString().trim()

            // A nonzero exit or output not starting with 'l' yields null rather than an exception.
            // Connection errors are rethrown.
            if (exitCode != 0) {
                Log.e(TAG, "ls -ld failed for '$symlinkPath'. Exit: $exitCode, Output: $lsOutput")
                null // Non-fatal failure: command ran but told us it failed
            } else {
                if (!lsOutput.startsWith("l")) {
                    Log.w(TAG, "'$symlinkPath' is not a symlink according to ls -ld output: $lsOutput")
                    null // Non-fatal failure: it's not a symlink.
                } else {
                    // The greedy ".*" matches the last " ->" in the line. "... sdcard ->
                    // /storage/self/primary" yields "/storage/self/primary", and a name containing
                    // " -> " resolves to the text after the final arrow.
                    val pattern = Pattern.compile(".* ->\\s*(.*)$")
                    val matcher = pattern.matcher(lsOutput)
                    if (matcher.find() && matcher.groupCount() >= 1) {
                        val target = matcher.group(1)?.trim()
                        Log.d(TAG, "ls -ld parsing for '$symlinkPath' found target: '$target'")
                        if (!target.isNullOrEmpty()) target else {
                            Log.w(TAG, "ls -ld parsing for '$symlinkPath' found '->' but target is empty.")
                            null // Non-fatal failure: parsing issue.
                        }
                    } else {
                        Log.w(TAG, "Could not parse target from ls -ld output for '$symlinkPath': $lsOutput")
                        null // Non-fatal failure: parsing issue.
                    }
                }
            }
        } catch (e: Exception) {
            // Catch system-level errors (connection, read, timeout etc.)
            Log.e(TAG, "Error executing or reading ls -ld for '$symlinkPath'", e)
            throw e // *** RETHROW the exception ***
        }
    }

    /**
     * Wraps a value in single quotes so the device shell treats it as one literal word.
     */
    private fun shellQuote(arg: String): String {
        // Each embedded quote ends the quoted run, adds an escaped quote and reopens it: it's
        // becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'"
    }

    /**
     * Converts a little-endian sync ID into its four-character ASCII form.
     */
    private fun idToString(id: Int): String {
        // Convert little-endian int to ASCII chars
        val bytes = byteArrayOf(
            (id and 0xFF).toByte(),
            ((id shr 8) and 0xFF).toByte(),
            ((id shr 16) and 0xFF).toByte(),
            ((id shr 24) and 0xFF).toByte()
        )
        return String(bytes, Charsets.US_ASCII)
    }

}
