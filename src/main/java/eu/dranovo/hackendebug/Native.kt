package eu.dranovo.hackendebug

/**
 * Process-wide setup of the native adb and fastboot code. The libraries are loaded on first use.
 */
object Native {
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("adb-sixo")
        System.loadLibrary("bugjaeger")
    }

    /** Prepares the native side; safe to call more than once. */
    @JvmStatic external fun init()

    /** The folder fastboot keeps its temporary files in. */
    @JvmStatic external fun setFastbootTmpDir(dir: String)
}
