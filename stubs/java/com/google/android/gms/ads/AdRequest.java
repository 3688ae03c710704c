/*
 * Stand-in for Google Mobile Ads (not served here). There is no ad network: every load ends in
 * onAdFailedToLoad (no fill), delivered on the main looper after the call returns.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
