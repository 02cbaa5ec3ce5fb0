// Stand-in for Google Mobile Ads' banner view (ad service, not used here): a plain grey box with the
// word "Ad" that only remembers that loadAd was called.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdRequest loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }

    /** The request last passed to loadAd, or null if none was. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }
}
