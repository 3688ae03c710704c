package com.soldelia.baseradio.models;

/**
 * Progress of a SimpleRequest; COMPLETED also covers failures and timeouts.
 */
public enum SimpleRequestStatus {

    /**
     * Nothing done
     */
    NULL,

    /**
     * Request started
     */
    STARTED,

    /**
     * Request completed, success or not, but completed...
     */
    COMPLETED,

}
