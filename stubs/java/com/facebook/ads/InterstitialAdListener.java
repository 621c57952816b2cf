/*
 * Stand-in for the ad SDK, which no registry here serves: only the members this app calls. It never
 * has an ad: loading reports an error to the listener and isAdLoaded() stays false.
 */
package com.facebook.ads;

public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
