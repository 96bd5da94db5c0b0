/*
 * Names the kinds of control commands, each carrying a fixed integer code from 0 to 11.
 */
package unnamed

/**
 * Each code equals the constant's ordinal because they are listed in order, but type states it
 * explicitly.
 */
enum class ControlMessageType(val type: Int) {
    TYPE_INJECT_KEYCODE(0),
    TYPE_INJECT_TEXT(1),
    TYPE_INJECT_TOUCH_EVENT(2),
    TYPE_INJECT_SCROLL_EVENT(3),
    TYPE_BACK_OR_SCREEN_ON(4),
    TYPE_EXPAND_NOTIFICATION_PANEL(5),
    TYPE_COLLAPSE_NOTIFICATION_PANEL(6),
    TYPE_GET_CLIPBOARD(7),
    TYPE_SET_CLIPBOARD(8),
    TYPE_SET_SCREEN_POWER_MODE(9),
    TYPE_ROTATE_DEVICE(10),
    TYPE_KILL_SERVER(11)
}
