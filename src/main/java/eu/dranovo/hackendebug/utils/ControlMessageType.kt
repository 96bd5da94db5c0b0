/*
 * Numeric codes for control messages, covering injected input, panels, clipboard, power mode,
 * rotation, server kill, zoom, translate and package queries. The codes jump from 14 to 22.
 */
package eu.dranovo.hackendebug.utils

enum class ControlMessageType(val type: Int) {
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
    TYPE_KILL_SERVER(12),
    TYPE_ZOOM(13),
    TYPE_TRANSLATE(14),
    TYPE_GET_PACKAGES_INFO(22),
    TYPE_GET_PACKAGE_ICON(23),
}
