package eu.dranovo.hackendebug.processes

import java.net.InetAddress

/**
 * Parses the text of the device commands the Processes tab runs: ps, dumpsys meminfo, ps -T,
 * lsof or the /proc fd listing, and the /proc/net socket tables.
 */
object ProcessParser {

    private val WHITESPACE = Regex("\\s+")
    private val SOCKET_INODE = Regex("socket:\\[(\\d+)]")
    private val MEMINFO_HEADER = Regex("\\*\\*\\s*MEMINFO in pid (\\d+) \\[(.*)]\\s*\\*\\*")
    private val MEMINFO_VALUE = Regex("([A-Za-z][A-Za-z .]*?):\\s+(\\d+)(?:\\s+(\\d+))?")
    private val MEMINFO_COLUMN = Regex("(\\w+)\\(KB\\)")
    private val NET_SECTION = Regex("__BJ_NET_(\\w+)__")

    private val TCP_STATES = mapOf(
        "01" to "ESTABLISHED", "02" to "SYN_SENT", "03" to "SYN_RECV", "04" to "FIN_WAIT1",
        "05" to "FIN_WAIT2", "06" to "TIME_WAIT", "07" to "CLOSE", "08" to "CLOSE_WAIT",
        "09" to "LAST_ACK", "0A" to "LISTEN", "0B" to "CLOSING"
    )
    private val UNIX_TYPES = mapOf("0001" to "STREAM", "0002" to "DGRAM", "0005" to "SEQPACKET")
    private val UNIX_STATES = mapOf(
        "01" to "UNCONNECTED", "02" to "CONNECTING", "03" to "CONNECTED", "04" to "DISCONNECTING"
    )

    /**
     * Reads the rows of `ps` by the column names of its header line, so both the Android 8+
     * toybox form (`ps -A -o USER,PID,PPID,RSS,VSZ,STAT,NAME` or plain `ps`: USER PID PPID VSZ
     * RSS WCHAN ADDR S NAME) and the older toolbox form (USER PID PPID VSIZE RSS WCHAN PC NAME,
     * whose rows carry an unnamed state column before NAME) are understood. NAME is the last
     * column and may contain spaces. Rows without a numeric PID are skipped; sizes are in KB.
     */
    fun parsePs(output: String): List<ProcessData> {
        val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val headerIndex = lines.indexOfFirst { line ->
            val columns = line.split(WHITESPACE)
            "PID" in columns && ("NAME" in columns || "CMD" in columns || "COMMAND" in columns)
        }
        if (headerIndex < 0) return emptyList()
        val header = lines[headerIndex].split(WHITESPACE)
        val userIdx = header.indexOfFirst { it == "USER" || it == "UID" }
        val pidIdx = header.indexOf("PID")
        val ppidIdx = header.indexOf("PPID")
        val rssIdx = header.indexOfFirst { it == "RSS" || it == "RES" }
        val vszIdx = header.indexOfFirst { it == "VSZ" || it == "VSIZE" }
        val stateIdx = header.indexOfFirst { it == "STAT" || it == "S" }
        val nameIdx = header.indexOfFirst { it == "NAME" || it == "CMD" || it == "COMMAND" }

        val processes = ArrayList<ProcessData>()
        for (line in lines.drop(headerIndex + 1)) {
            val fields = line.split(WHITESPACE)
            if (fields.size <= nameIdx) continue
            val pid = fields.getOrNull(pidIdx)?.toIntOrNull() ?: continue
            var state = fields.getOrNull(stateIdx) ?: ""
            var nameStart = nameIdx
            // toolbox prints the state letter in a column its header does not name
            if (stateIdx < 0 && fields.size > header.size && fields[nameIdx].length == 1 &&
                fields[nameIdx][0].isLetter()
            ) {
                state = fields[nameIdx]
                nameStart = nameIdx + 1
            }
            val name = fields.drop(nameStart).joinToString(" ")
            if (name.isEmpty()) continue
            processes.add(
                ProcessData(
                    user = fields.getOrNull(userIdx) ?: "",
                    pid = pid,
                    ppid = fields.getOrNull(ppidIdx)?.toIntOrNull() ?: 0,
                    vszKb = fields.getOrNull(vszIdx)?.toLongOrNull() ?: 0L,
                    rssKb = fields.getOrNull(rssIdx)?.toLongOrNull() ?: 0L,
                    state = state,
                    name = name
                )
            )
        }
        return processes
    }

    /**
     * Summarizes `dumpsys meminfo <pid>`: the process line, then the App Summary rows (e.g. "Java
     * Heap: 2345 KB PSS, 12345 KB RSS") or, for native processes, the TOTAL row of the table.
     * Output without either (e.g. "No process found for: 42") is returned as its first line.
     */
    fun summarizeMeminfo(output: String): String {
        val lines = output.lines().map { it.trimEnd() }
        val summary = ArrayList<String>()
        lines.firstNotNullOfOrNull { MEMINFO_HEADER.find(it) }?.let {
            summary.add("Process: ${it.groupValues[2]} (pid ${it.groupValues[1]})")
        }
        val appSummaryIdx = lines.indexOfFirst { it.trim() == "App Summary" }
        val values = ArrayList<String>()
        if (appSummaryIdx >= 0) {
            var columns = listOf("PSS", "RSS")
            for (line in lines.drop(appSummaryIdx + 1)) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    // a blank line comes before the TOTAL row too; the section ends after it
                    if (values.any { it.startsWith("TOTAL") }) break else continue
                }
                val names = MEMINFO_COLUMN.findAll(trimmed).map { it.groupValues[1].uppercase() }.toList()
                if (names.isNotEmpty()) {
                    columns = names
                    continue
                }
                MEMINFO_VALUE.findAll(trimmed).forEach { match ->
                    val label = match.groupValues[1].trim()
                    val first = match.groupValues[2]
                    val second = match.groupValues[3]
                    values.add(
                        if (label.uppercase().startsWith("TOTAL") || second.isEmpty()) {
                            "$label: $first KB"
                        } else {
                            "$label: $first KB ${columns.getOrElse(0) { "" }}, " +
                                "$second KB ${columns.getOrElse(1) { "" }}"
                        }
                    )
                }
            }
        } else {
            lines.firstOrNull { it.trim().startsWith("TOTAL ") }?.let { total ->
                total.trim().split(WHITESPACE).getOrNull(1)?.toLongOrNull()?.let {
                    values.add("Total PSS: $it KB")
                }
            }
        }
        summary.addAll(values)
        if (values.isEmpty()) {
            return lines.firstOrNull { it.isNotBlank() }?.trim() ?: ""
        }
        return summary.joinToString("\n")
    }

    /**
     * Summarizes `ps -T` output: the thread count, the count per state letter and the busiest
     * threads when a %CPU column exists.
     */
    fun summarizeThreads(output: String): String {
        val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val headerIndex = lines.indexOfFirst { it.split(WHITESPACE).contains("TID") }
        if (headerIndex < 0) {
            return if (lines.isEmpty()) "" else "Threads: ${lines.size}"
        }
        val header = lines[headerIndex].split(WHITESPACE)
        val tidIdx = header.indexOf("TID")
        val stateIdx = header.indexOfFirst { it == "S" || it == "STAT" }
        val cpuIdx = header.indexOf("%CPU")
        val nameIdx = header.indexOfFirst { it == "TNAME" || it == "CMD" || it == "NAME" }
        val rows = lines.drop(headerIndex + 1)
            .map { it.split(WHITESPACE) }
            .filter { it.getOrNull(tidIdx)?.toIntOrNull() != null }
        val summary = ArrayList<String>()
        summary.add("Threads: ${rows.size}")
        if (stateIdx >= 0) {
            val states = rows.mapNotNull { it.getOrNull(stateIdx) }
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .joinToString(", ") { "${it.key} ${it.value}" }
            if (states.isNotEmpty()) summary.add("States: $states")
        }
        if (cpuIdx >= 0) {
            val busiest = rows
                .mapNotNull { row ->
                    val cpu = row.getOrNull(cpuIdx)?.toDoubleOrNull() ?: return@mapNotNull null
                    Triple(row, cpu, if (nameIdx >= 0) row.drop(nameIdx).joinToString(" ") else "")
                }
                .filter { it.second > 0.0 }
                .sortedByDescending { it.second }
                .take(5)
            if (busiest.isNotEmpty()) {
                summary.add("Busiest:")
                busiest.forEach { (row, cpu, name) ->
                    summary.add("  $name (tid ${row[tidIdx]}): $cpu%")
                }
            }
        }
        return summary.joinToString("\n")
    }

    /**
     * Summarizes either `lsof -p <pid>` output or lines of the form `/proc/<pid>/fd/<n>|<target>`:
     * the descriptor count by kind (files, devices, sockets, pipes, anonymous inodes) and the open
     * file paths.
     */
    fun summarizeOpenFiles(output: String): String {
        val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val targets = ArrayList<Pair<String, String>>()
        var mapped = 0
        val lsofHeader = lines.firstOrNull { it.startsWith("COMMAND") && it.contains(" FD ") }
        if (lsofHeader != null) {
            val header = lsofHeader.split(WHITESPACE)
            val fdIdx = header.indexOf("FD")
            val typeIdx = header.indexOf("TYPE")
            for (line in lines.drop(lines.indexOf(lsofHeader) + 1)) {
                val fields = line.split(WHITESPACE)
                val fd = fields.getOrNull(fdIdx) ?: continue
                if (!fd.first().isDigit()) {
                    if (fd == "mem") mapped++
                    continue
                }
                // rows with empty DEVICE or SIZE/OFF columns are shorter, so their NAME is the last field
                val name = if (fields.size >= header.size) fields.drop(header.size - 1).joinToString(" ") else fields.last()
                targets.add((fields.getOrNull(typeIdx) ?: "") to name)
            }
        } else {
            for (line in lines) {
                val target = line.substringAfter('|', "")
                if (target.isNotEmpty()) targets.add("" to target)
            }
        }
        if (targets.isEmpty() && mapped == 0) return ""

        val counts = LinkedHashMap<String, Int>()
        val paths = ArrayList<String>()
        for ((type, target) in targets) {
            val kind = when {
                target.startsWith("socket:") || type in setOf("unix", "sock", "IPv4", "IPv6", "netlink") -> "Sockets"
                target.startsWith("pipe:") || type == "FIFO" -> "Pipes"
                target.startsWith("anon_inode:") || type == "a_inode" -> "Anonymous inodes"
                target.startsWith("/dev/") -> "Devices"
                target.startsWith("/") -> "Files"
                else -> "Other"
            }
            counts[kind] = (counts[kind] ?: 0) + 1
            if (kind == "Files" || kind == "Devices") paths.add(target)
        }
        val summary = ArrayList<String>()
        summary.add("Open descriptors: ${targets.size}")
        counts.forEach { (kind, count) -> summary.add("$kind: $count") }
        if (mapped > 0) summary.add("Memory-mapped files: $mapped")
        if (paths.isNotEmpty()) {
            summary.add("")
            paths.distinct().sorted().forEach { summary.add(it) }
        }
        return summary.joinToString("\n")
    }

    /**
     * The socket inodes of a process, from `socket:[12345]` descriptor targets and from the NODE
     * column of lsof socket rows.
     */
    fun extractSocketInodes(descriptorOutput: String): Set<String> {
        val inodes = LinkedHashSet<String>()
        SOCKET_INODE.findAll(descriptorOutput).forEach { inodes.add(it.groupValues[1]) }
        val lines = descriptorOutput.lines().map { it.trim() }
        val lsofHeader = lines.firstOrNull { it.startsWith("COMMAND") && it.contains(" NODE ") }
        if (lsofHeader != null) {
            val header = lsofHeader.split(WHITESPACE)
            val typeIdx = header.indexOf("TYPE")
            val nodeIdx = header.indexOf("NODE")
            lines.map { it.split(WHITESPACE) }
                .filter { it.getOrNull(typeIdx) in setOf("unix", "sock", "IPv4", "IPv6") }
                .mapNotNull { fields ->
                    // sockets often have an empty DEVICE column, so the node is read from the end
                    val fromEnd = header.size - nodeIdx
                    fields.getOrNull(fields.size - fromEnd)?.takeIf { node -> node.all { it.isDigit() } }
                }
                .forEach { inodes.add(it) }
        }
        return inodes
    }

    /**
     * Lists the sockets of the given inodes from the /proc/net tables, each table preceded by a
     * `__BJ_NET_<name>__` marker line (tcp, tcp6, udp, udp6, unix). Returns "" when no inode is
     * found in the tables.
     */
    fun parseSockets(output: String, inodes: Set<String>): String {
        val sockets = ArrayList<String>()
        var table = ""
        for (rawLine in output.lines()) {
            val line = rawLine.trim()
            val section = NET_SECTION.matchEntire(line)
            if (section != null) {
                table = section.groupValues[1]
                continue
            }
            if (line.isEmpty()) continue
            val fields = line.split(WHITESPACE)
            if (table == "unix") {
                // Num RefCount Protocol Flags Type St Inode [Path]
                val inode = fields.getOrNull(6) ?: continue
                if (inode !in inodes) continue
                val listening = (fields[3].toIntOrNull(16) ?: 0) and 0x10000 != 0
                val type = UNIX_TYPES[fields[4]] ?: fields[4]
                val state = if (listening) "LISTENING" else UNIX_STATES[fields[5]] ?: fields[5]
                val path = fields.drop(7).joinToString(" ").ifEmpty { "(unnamed)" }
                sockets.add("UNIX $type $path $state (inode $inode)")
            } else if (table.isNotEmpty()) {
                // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid timeout inode
                val inode = fields.getOrNull(9) ?: continue
                if (inode !in inodes || !fields[0].endsWith(":")) continue
                val local = decodeAddress(fields[1])
                val remote = decodeAddress(fields[2])
                val protocol = table.uppercase()
                val state = if (table.startsWith("tcp")) TCP_STATES[fields[3]] ?: fields[3] else ""
                sockets.add("$protocol $local -> $remote $state (inode $inode)".replace("  ", " "))
            }
        }
        if (sockets.isEmpty()) return ""
        return (listOf("Sockets: ${sockets.size}") + sockets).joinToString("\n")
    }

    /**
     * Decodes a /proc/net address such as `0100007F:13AD` (127.0.0.1:5037): the address is kept
     * in 32-bit host-order (little-endian) words, the port is big-endian hex.
     */
    private fun decodeAddress(value: String): String {
        val hexAddress = value.substringBefore(':')
        val port = value.substringAfter(':', "").toIntOrNull(16) ?: return value
        if (hexAddress.length != 8 && hexAddress.length != 32) return value
        return try {
            val bytes = ByteArray(hexAddress.length / 2)
            for (word in 0 until hexAddress.length / 8) {
                for (i in 0 until 4) {
                    val start = word * 8 + (3 - i) * 2
                    bytes[word * 4 + i] = hexAddress.substring(start, start + 2).toInt(16).toByte()
                }
            }
            val host = InetAddress.getByAddress(bytes).hostAddress
            if (bytes.size == 16) "[$host]:$port" else "$host:$port"
        } catch (e: Exception) {
            value
        }
    }
}
