package eu.dranovo.hackendebug.projects

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A null playPackageName means the project opens only through url.
 */
internal data class OtherProject(
    @StringRes val name: Int,
    @StringRes val type: Int,
    @StringRes val description: Int,
    @StringRes val actionLabel: Int,
    @DrawableRes val icon: Int,
    val url: String,
    val playPackageName: String? = null
)
