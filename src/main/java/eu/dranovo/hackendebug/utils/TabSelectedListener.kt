/*
 * Declares a single check of whether a given fragment is selected.
 */
package eu.dranovo.hackendebug.utils

import androidx.fragment.app.Fragment

interface TabSelectedListener {
    fun isSelected(fragment: Fragment): Boolean
}
