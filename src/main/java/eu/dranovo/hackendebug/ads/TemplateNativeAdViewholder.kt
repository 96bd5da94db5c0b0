package eu.dranovo.hackendebug.ads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView

import eu.dranovo.hackendebug.R

/**
 * ViewHolder showing a native ad in a TemplateView
 */
class TemplateNativeAdViewholder(view: View): RecyclerView.ViewHolder(view) {
    // Lazy initialization to ensure background is created when first accessed
    val background: ColorDrawable by lazy {
        ColorDrawable(Color.WHITE) // Default background color
    }
    val adView: TemplateView
    init {
        // Reading background here creates it during construction, giving each holder its own white
        // drawable.
        val styles = NativeTemplateStyle.Builder()
            .withMainBackgroundColor(background)
            .build()
        // The view must contain ad_template_view; otherwise construction fails on this assignment.
        adView = view.findViewById(R.id.ad_template_view)
        adView.setStyles(styles)
    }
}
