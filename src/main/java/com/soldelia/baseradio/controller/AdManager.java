/*
 * Holds advertising state for the app in one eagerly created instance. init must run first: it
 * reads the EEA test URL, privacy URL, test device list and publisher IDs from resources looked up
 * by name, and derives a hashed device ID to decide whether this device is a test device.
 * getAdRequest then registers the test device list globally with MobileAds before building each
 * request.
 */
package com.soldelia.baseradio.controller;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * This singleton contain some useful data and intelligence for manage all the advertising.
 */
public class AdManager {

    private static final AdManager ourInstance = new AdManager();

    // Data
    private String deviceID;
    private String advertId;
    private String privacyURL;
    private String testEEAURL;
    /**
     * Stays null if privacy_url is not a well-formed URL.
     */
    private URL    privacyURLBuilding = null;

    // Flags
    private boolean inEEA             = false,
                    isATestDevice     = false,
                    isSetupInEEA      = false,
                    isSetupConsent    = false;

    // Tables
    private String[] adTestDevices = null;
    private String[] publisherIDs  = null;

    /**
     * Get the singleton instance
     *
     * @return The instance
     */
    public static AdManager getInstance() { return ourInstance; }

    /**
     * AdManager constructor
     */
    private AdManager() {   }

    /**
     * Every resource is found by name in packageName; an unknown name makes getIdentifier return 0
     * and the lookup that follows throw.
     */
    public void init(Context context, Resources stringsResource, String packageName)
    {
        deviceID      = getDeviceID(context);
        testEEAURL    = stringsResource.getString(stringsResource.getIdentifier("is_eea_url", "string", packageName));
        privacyURL    = stringsResource.getString(stringsResource.getIdentifier("privacy_url", "string", packageName));
        adTestDevices = stringsResource.getStringArray(stringsResource.getIdentifier("ads_test_devices", "array", packageName));
        publisherIDs  = stringsResource.getStringArray(stringsResource.getIdentifier("publisher_ids", "array", packageName));

        try
        {
            privacyURLBuilding = new URL(privacyURL);
        }
        catch (MalformedURLException e) {}

        // If it's a test device.
        if (Arrays.asList(adTestDevices).contains(deviceID))
        {
            isATestDevice = true;
        }
        else
        {
            isATestDevice = false;
        }

        // Set to true on every init; only setInEEA changes it afterwards.
        inEEA = true;

        // Refresh flags
        if (isATestDevice == true) isSetupInEEA = true;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public boolean isInEEA() {
        return inEEA;
    }

    public void setInEEA(boolean inEEA) {
        this.inEEA = inEEA;
    }

    public boolean isATestDevice() {
        return isATestDevice;
    }

    public void setATestDevice(boolean ATestDevice) {
        isATestDevice = ATestDevice;
    }

    public String getAdvertId() {
        return advertId;
    }

    public void setAdvertId(String advertId) {
        this.advertId = advertId;
    }

    public URL getPrivacyURLBuilding() {
        return privacyURLBuilding;
    }

    public void setPrivacyURLBuilding(URL privacyURLBuilding) {
        this.privacyURLBuilding = privacyURLBuilding;
    }

    /**
     * True only when both the EEA setup and consent setup flags are true; init sets the EEA flag
     * for test devices only.
     */
    public boolean isSetup() {
        return isSetupInEEA && isSetupConsent;
    }

    /**
     * Returns the 32-character uppercase hex MD5 of ANDROID_ID, or an empty string if hashing
     * fails.
     */
    public String getDeviceID(Context context){

        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

        String md5 = md5(android_id).toUpperCase(); // alpha numeric hash of deviceID

        return md5;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string on any exception, including a null argument.
     */
    public final String md5(final String s) {

        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");

            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {

                // Masking with 0xFF turns the signed byte into 0 to 255: byte -1 gives 255 and
                // "ff", and byte 10 gives "a", padded below to "0a", so 16 digest bytes make 32
                // characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]); // get positive int and convert to string

                while (h.length() < 2)
                    h = "0" + h; //make it to 2 digits

                hexString.append(h);

            }

            return hexString.toString();

        } catch (Exception e) {        }

        return "";

    }

    /*
     *  Set the AdRequest when show an Ad
     *
     *  return AdRequest builded
     */
    public AdRequest getAdRequest() {

        // Needs init to have filled adTestDevices; the configuration set here is global to
        // MobileAds and is reapplied on each call.
        List<String> testDevices = Arrays.asList(adTestDevices);

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        AdRequest adRequest = new AdRequest.Builder().build();

        return adRequest;

    }

}
