package com.soldelia.baseradio.models;

/**
 * Lifecycle states of an ad popup.
 */
public enum EnumAdStatus {

    /**
     * Popup loading content (in the middle of screen)
     */
    LOADING,

    /**
     * Popup paused because a fullscreen show
     */
    PAUSED,

    /**
     * Popup pending. Don't display at this moment
     */
    PENDING,

    /**
     * Popup ready, loaded, and can be showed
     */
    READY,

    /**
     * Popup showing on the screen
     */
    SHOWING,

}
