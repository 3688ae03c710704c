/*
 * Stand-in for Google User Messaging Platform (not served here): the consent info update succeeds,
 * the form loads, and a shown form is dismissed at once through its listener.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    /**
     * No UNKNOWN (0) here, unlike the SDK.
     */
    interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);

    boolean isConsentFormAvailable();

    int getConsentStatus();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
