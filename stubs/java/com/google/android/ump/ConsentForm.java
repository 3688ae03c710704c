/*
 * Stand-in for Google User Messaging Platform (not served here): the consent info update succeeds,
 * the form loads, and a shown form is dismissed at once through its listener.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
