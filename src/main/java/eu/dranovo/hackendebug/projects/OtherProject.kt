package eu.dranovo.hackendebug.projects

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A null packageName means the project opens only through url.
 */
internal data class OtherProject(
    @StringRes val name: Int,
    @StringRes val typeRes: Int,
    @StringRes val descriptionRes: Int,
    @StringRes val actionLabelRes: Int,
    @DrawableRes val imageRes: Int,
    val url: String,
    val packageName: String? = null
)
