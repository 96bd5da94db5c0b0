/*
 * Extension on ScreenMirrorActivity whose body performs no work when called.
 */
package eu.dranovo.hackendebug.screencap

fun ScreenMirrorActivity.handleVideoWritePermission() {
}
