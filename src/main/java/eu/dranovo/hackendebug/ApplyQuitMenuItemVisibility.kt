package eu.dranovo.hackendebug

/** Shows or hides the “Quit” options menu item according to [shouldStartForeground]. */
internal fun MainActivity.applyQuitMenuItemVisibility(shouldStartForeground: Boolean) {
    // Does nothing while the options menu has not been created yet.
    menu?.findItem(R.id.action_quit_app)?.isVisible = shouldStartForeground
}
