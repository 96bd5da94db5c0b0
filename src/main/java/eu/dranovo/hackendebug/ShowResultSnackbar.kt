package eu.dranovo.hackendebug

import com.google.android.material.snackbar.Snackbar

import eu.dranovo.hackendebug.utils.GlobalProgressDialog

/** Hides the global progress overlay and shows a short [Snackbar] with [result]. */
internal fun MainActivity.showResultSnackbar(result: String) {
    GlobalProgressDialog.hide(supportFragmentManager)
    // The `!!` throws if rootLayout is null, and by then the overlay has already been hidden.
    val snack = Snackbar.make(
        rootLayout!!,
        result,
        Snackbar.LENGTH_SHORT
    )
    snack.show()
}
