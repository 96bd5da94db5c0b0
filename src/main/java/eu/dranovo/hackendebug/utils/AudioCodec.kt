package eu.dranovo.hackendebug.utils

/**
 * Audio codec that the device-side server is asked for, passed on its command line as audio_codec=<codec>.
 */
enum class AudioCodec(val codec: String) {
    AAC("aac")
}
