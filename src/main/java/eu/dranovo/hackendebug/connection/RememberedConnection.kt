package eu.dranovo.hackendebug.connection

/**
 * Holds remembered connection data
 */
data class RememberedConnection(val host: String, val port: Int) {
    /**
     * Identifies a connection by host and port together, so one host on two ports gives two keys.
     */
    val key
        get() = "$host:$port"
}
