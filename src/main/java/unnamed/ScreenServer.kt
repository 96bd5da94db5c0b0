package unnamed

// key event action codes
val AKEY_EVENT_ACTION_DOWN = 0 // KeyEvent.ACTION_DOWN
/**
 * Each value equals the KeyEvent constant named beside it; keep them matched.
 */
val AKEY_EVENT_ACTION_UP = 1 // KeyEvent.ACTION_UP
val AKEY_EVENT_ACTION_MULTIPLE = 2 // KeyEvent.ACTION_MULTIPLE
