/*
 * Stand-in for Google Mobile Ads (not served here). There is no ad network: every load ends in
 * onAdFailedToLoad (no fill), delivered on the main looper after the call returns.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /**
     * Runs the failure on the main looper after the current call returns.
     */
    static void noFill(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.failed(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
    }

    interface Callback {
        void failed(LoadAdError error);
    }
}
