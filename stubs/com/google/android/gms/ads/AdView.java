/*
 * Stand-in for Google's ad SDK, which no registry here serves: a plain banner view that layouts
 * inflate. loadAd shows a placeholder text in place of an ad and calls no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
