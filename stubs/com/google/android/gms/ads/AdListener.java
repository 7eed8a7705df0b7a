// Stand-in for the Google Mobile Ads listener, not the real SDK: the stand-in views never call it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
