/*
 * Stand-in for the app's native library libc++_shared: the app loads it first because its real
 * native libraries link against the shared C++ runtime. The stand-ins (libadb-sixo, libbugjaeger,
 * which hand the work to Debian's adb and fastboot) are plain C, so this library is an empty
 * placeholder that only has to load.
 */
int sixo_cxx_shared_placeholder;
