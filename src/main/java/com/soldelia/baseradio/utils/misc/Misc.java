package com.soldelia.baseradio.utils.misc;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldelia.baseradio.controller.CheckOlder;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Small helpers shared by the screens, the models and the database.
 */
public class Misc {

    /**
     * Lower case without accents: "Café FM" gives "cafe fm". Every other character is kept.
     */
    public static String normalize_string(String text) {
        // NFD splits an accented letter into its base letter and a combining mark, and the next
        // line removes the mark.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // Locale.ROOT makes lower-casing the same for every device language, so "I" gives "i" even
        // under Turkish.
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Strips scheme and host from a logo URL: "https://host/logos/1.webp" gives "/logos/1.webp".
     */
    public static String remove_domain(String url) {
        // Null stays null, and a text without "://" comes back unchanged.
        if (url == null) return null;
        int scheme = url.indexOf("://");
        if (scheme < 0) return url;
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? "/" : url.substring(path);
    }

    /**
     * Puts the domain saved in the variable domain_to_use in front of a logo path; a full URL
     * stays as it is.
     */
    public static String add_domain(String path) {
        // path must not be null. A value that is already a full URL is not prefixed again.
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        String domain = DatabaseManager.getInstance().variable_get("domain_to_use", "");
        if (domain.endsWith("/") && path.startsWith("/")) domain = domain.substring(0, domain.length() - 1);
        return domain + path;
    }

    /**
     * The Firebase consent the user gave: granted where no consent is required, or where the
     * consent form was answered with a yes to storing data on the device (the first purpose of
     * the IAB TCF purpose string it keeps); denied otherwise, and while the form is unanswered.
     */
    @SuppressWarnings("deprecation")
    public static FirebaseAnalytics.ConsentStatus consent_status(Context context) {
        int status = UserMessagingPlatform.getConsentInformation(context).getConsentStatus();
        // This is empty when no TCF data is stored. An empty string never starts with "1", so it
        // counts as no consent.
        String purposes = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_PurposeConsents", "");
        // Any other status, such as REQUIRED or UNKNOWN, gives DENIED.
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED
                || (status == ConsentInformation.ConsentStatus.OBTAINED && purposes.startsWith("1"))) {
            return FirebaseAnalytics.ConsentStatus.GRANTED;
        }
        return FirebaseAnalytics.ConsentStatus.DENIED;
    }

    /**
     * Older devices lack the current certificate authorities, so there HTTPS connections skip the
     * certificate check. Other devices are left as they are.
     */
    public static void checkAndroidVersionAndDisableSSL() {
        if (!CheckOlder.getInstance().isOlder()) return;
        try {
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
        }
    }
}
