/*
 * Lists control message kinds, each with an explicit integer code in type. Codes run 0 to 11 and
 * then jump to 62 through 65, so use type rather than ordinal.
 */
package eu.dranovo.hackendebug.utils

enum class NewControlMessageType(val type: Int) {
    TYPE_INJECT_KEYCODE(0),
    TYPE_INJECT_TEXT(1),
    TYPE_INJECT_TOUCH_EVENT(2),
    TYPE_INJECT_SCROLL_EVENT(3),
    TYPE_BACK_OR_SCREEN_ON(4),
    TYPE_EXPAND_NOTIFICATION_PANEL(5),
    TYPE_EXPAND_SETTINGS_PANEL(6),
    TYPE_COLLAPSE_NOTIFICATION_PANEL(7),
    TYPE_GET_CLIPBOARD(8),
    TYPE_SET_CLIPBOARD(9),
    TYPE_SET_SCREEN_POWER_MODE(10),
    TYPE_ROTATE_DEVICE(11),
    TYPE_KILL_SERVER(62),
    TYPE_ZOOM(63),
    TYPE_TRANSLATE(64),
    TYPE_RECORDER_STARTED(65)
}
