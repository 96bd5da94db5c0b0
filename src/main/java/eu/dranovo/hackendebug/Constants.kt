package eu.dranovo.hackendebug

object Constants {
    /** Broadcast when the app's screens go to the background and come back. */
    const val ACTION_APP_PAUSED = "eu.dranovo.hackendebug.action.APP_PAUSED"
    const val ACTION_APP_RESUMED = "eu.dranovo.hackendebug.action.APP_RESUMED"

    /** Service actions: run in the foreground while the app is in the background, and stop. */
    const val ACTION_START_FOREGROUND = "eu.dranovo.hackendebug.action.START_FOREGROUND"
    const val ACTION_STOP_FOREGROUND = "eu.dranovo.hackendebug.action.STOP_FOREGROUND"

    /** The action of the "installation finished" notification's intent. */
    const val ACTION_FINISHED_INSTALL_FROM_NOTIFICATION = "eu.dranovo.hackendebug.action.FINISHED_INSTALL_FROM_NOTIFICATION"
}
