// Stand-in for Google Mobile Ads' native ad (ad service, not used here): only destroy(), which its holders call.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract void destroy();
}
