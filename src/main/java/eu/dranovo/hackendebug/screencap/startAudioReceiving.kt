/*
 * Starts audio reception on audioSocket, which must be non-null or this throws.
 */
package eu.dranovo.hackendebug.screencap

suspend fun TargetConnection.startAudioReceiving() {
    startReceivingAudio(audioSocket!!)
}
