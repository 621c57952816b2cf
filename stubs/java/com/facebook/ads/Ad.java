/*
 * Stand-in for the ad SDK, which no registry here serves: only the members this app calls. It never
 * has an ad: loading reports an error to the listener and isAdLoaded() stays false.
 */
package com.facebook.ads;

public interface Ad {
}
