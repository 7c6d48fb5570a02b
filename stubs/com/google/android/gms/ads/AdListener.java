// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it reaches no ad server and serves a blank ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
