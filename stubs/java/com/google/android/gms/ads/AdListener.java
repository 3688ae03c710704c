/*
 * Stand-in for Google Mobile Ads (not served here). There is no ad network: every load ends in
 * onAdFailedToLoad (no fill), delivered on the main looper after the call returns.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(LoadAdError adError) { }
    public void onAdClicked() { }
    public void onAdClosed() { }
    public void onAdOpened() { }
}
