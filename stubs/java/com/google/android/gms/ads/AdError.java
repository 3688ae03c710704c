/*
 * Stand-in for Google Mobile Ads (not served here). There is no ad network: every load ends in
 * onAdFailedToLoad (no fill), delivered on the main looper after the call returns.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
