// Stand-in for the AdMob native templates (not served by any registry): the view that lays out a
// native ad (a layout tag): it takes the style's background and shows the ad's headline.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private TextView headline;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.mainBackgroundColor != null) {
            setBackground(styles.mainBackgroundColor);
        }
    }

    public void setNativeAd(NativeAd ad) {
        if (headline == null) {
            headline = new TextView(getContext());
            addView(headline);
        }
        headline.setText(ad.getHeadline());
    }
}
