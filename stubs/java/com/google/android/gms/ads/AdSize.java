/*
 * Stand-in for Google Mobile Ads (not served here). There is no ad network: every load ends in
 * onAdFailedToLoad (no fill), delivered on the main looper after the call returns.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as asked, about a sixth of it high, between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width 360 gives height 60; width 600 gives 90.
        return new AdSize(width, Math.max(50, Math.min(90, width / 6)));
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, width * 3 / 4));
    }
}
