// Stand-in for Google Mobile Ads: ads are not rebuilt here, so the banner is an empty view that
// takes no space.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * Unlike the real AdView, this loads no ad.
     */
    public void loadAd(AdRequest request) {
    }
}
