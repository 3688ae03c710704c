/*
 * Stand-in for Google User Messaging Platform (not served here): the consent info update succeeds,
 * the form loads, and a shown form is dismissed at once through its listener.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    /** Consent is not required until a form was shown; then it is obtained. */
    private static int consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;

    private static final ConsentInformation information = new ConsentInformation() {
        @Override
        public void requestConsentInfoUpdate(android.app.Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean isConsentFormAvailable() {
            // Always true here; the SDK gives true only when a form exists for the user.
            return true;
        }

        @Override
        public int getConsentStatus() {
            return consentStatus;
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return information;
    }

    public static void loadConsentForm(Context context, ConsentForm.OnConsentFormLoadSuccessListener success,
                                       ConsentForm.OnConsentFormLoadFailureListener failure) {
        ConsentForm form = (activity, listener) -> {
            consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        };
        new Handler(Looper.getMainLooper()).post(() -> success.onConsentFormLoadSuccess(form));
    }
}
