/*
 * Stand-in for Google User Messaging Platform (not served here): the consent info update succeeds,
 * the form loads, and a shown form is dismissed at once through its listener.
 */
package com.google.android.ump;

public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }
}
