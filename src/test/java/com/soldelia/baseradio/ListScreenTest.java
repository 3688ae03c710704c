/*
 * Runs the list screen end to end against the local station server: the loading dialog and
 * notices, the menus, analytics consent, the Back key, an empty first download, a push message and
 * ad pacing. Several tests end in the app exiting, which assertExits catches by turning
 * System.exit into an exception. Tests seed the database or the consent values before startApp
 * when the app reads them at start, and put back shared static state, such as the station server
 * or the consent status, in finally blocks or at the end.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldelia.baseradio.activities.SleepTimerActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.EnumAdStatus;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stationserver.StationServer;

public class ListScreenTest extends AppTest {

    /**
     * Resolves a view or menu id by name in the app's package.
     */
    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /** Runs the app on until it ends its own process, which here only throws. */
    @SuppressWarnings("removal")
    private void assertExits() {
        SecurityManager before = System.getSecurityManager();
        // The replacement manager refuses only exit; every other permission check passes, so the
        // test can still set the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The message carries the exit status so the catch below can check it.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            // Runs the main looper long enough for the pending exit to happen.
            host.run(1000);
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // The app must exit with status 0.
            assertEquals("exit 0", expected.getMessage());
            // The process is also marked killed before the exit call.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // Put back even when the assertions fail, so later tests are not stopped from exiting.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void theLoadingDialogGoesAndEachNoticeShows() {
        // Launched directly, not through startApp, so the loading dialog is still showing when the
        // test looks.
        StationsActivity list = (StationsActivity) host.launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // Waits up to 10 s for a different dialog to appear: the first notice from the server.
        assertTrue(host.run(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != loading));
        host.run(300);
        assertFalse(loading.isShowing());

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Radio K-Pop! New stations were added this week.", shadowOf(notice).getMessage().toString());
        // The positive button opens the notice's link in another app and closes the notice.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        // host.external keeps the intents that leave the app; the last one is the link just
        // opened.
        Intent link = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18765/news", link.getDataString());
        assertFalse(notice.isShowing());
    }

    @Test
    public void menusOpenTheirScreensAndExitEndsTheApp() {
        StationsActivity list = startApp();
        shadowOf(list).clickMenuItem(id("action_privacy_policy"));
        host.run(100);
        assertEquals("http://localhost:18765/privacy", host.external.get(host.external.size() - 1).getDataString());

        // The consent item builds and shows the consent form; its answer reads back as OBTAINED.
        shadowOf(list).clickMenuItem(id("action_consent"));
        host.run(300);
        assertNotNull(ReflectionHelpers.getField(list, "consentForm"));
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(list).getConsentStatus());

        shadowOf(list).clickMenuItem(id("action_sleep_timer"));
        host.run(300);
        assertTrue(host.top() instanceof SleepTimerActivity);
        host.back();

        StationActivity station = play(list, "Seoul Beats");
        // Exit from the station screen stops playback and finishes the screen before the process
        // ends.
        shadowOf(station).clickMenuItem(id("station_action_exit"));
        host.run(50);
        assertFalse(host.player.isPlaying());
        assertTrue(station.isFinishing());
        assertExits();
    }

    private FirebaseAnalytics.ConsentStatus analyticsConsent() {
        java.util.Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent =
                ReflectionHelpers.getField(FirebaseAnalytics.getInstance(host.app), "consent");
        // Every consent type carries the same status, so any one of them stands for all.
        assertEquals(1, new java.util.HashSet<>(consent.values()).size());
        return consent.get(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION);
    }

    @Test
    public void analyticsConsentFollowsTheAnswerInTheConsentForm() {
        // A user who must consent declined every purpose in the form, which keeps the answer as TCF data.
        ReflectionHelpers.setStaticField(UserMessagingPlatform.class, "consentStatus", ConsentInformation.ConsentStatus.OBTAINED);
        // Purposes starting with "0" mean storage on the device was refused, so consent_status
        // gives DENIED.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("IABTCF_PurposeConsents", "0000000000").commit();
        StationsActivity list = startApp();
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analyticsConsent());
        play(list, "Seoul Beats");
        // Starting playback reads the consent again and still finds DENIED.
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analyticsConsent());

        // The user agrees in the form later on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("IABTCF_PurposeConsents", "1111111111").commit();
        host.back();
        play(list, "Café FM");
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, analyticsConsent());
        // Restores the default status so other tests run without a required consent.
        ReflectionHelpers.setStaticField(UserMessagingPlatform.class, "consentStatus", ConsentInformation.ConsentStatus.NOT_REQUIRED);
    }

    @Test
    public void backMinimisesWhilePlayingAsksWhilePreparingAndElseExits() {
        StationsActivity list = startApp();
        play(list, "Seoul Beats");
        host.back();
        // The first Back leaves the station screen; the second, on the list while a stream plays,
        // only moves the task to the back.
        host.back();
        assertTrue(shadowOf(list).isTaskMovedToBack());

        view(list, "player_button").performClick();
        // Two taps on the player button leave the player preparing, as the next line checks.
        view(list, "player_button").performClick();
        assertTrue(host.player.isPreparing());
        host.back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back while preparing asks instead of exiting, and its positive button offers to minimise
        // and wait.
        assertEquals(string("player_is_preparing"), shadowOf(dialog).getMessage().toString());
        assertEquals(string("minimize_and_wait"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // With playback stopped, Back no longer minimises or asks, so the app exits.
        host.player.stopAudio(true);
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertExits();
    }

    private StationsActivity startWithoutServer() throws Exception {
        // With the server down the first download fails, and nothing is stored.
        StationServer.stop();
        try {
            return startApp();
        } finally {
            // Restarted in finally so a failed start does not leave later tests without a server.
            StationServer.start();
        }
    }

    @Test
    public void anEmptyListOffersToDownloadTheStationsAgain() throws Exception {
        // "No" ends the app.
        StationsActivity list = startWithoutServer();
        // The first run stored no stations, so the list is empty and offers the retry dialog.
        assertEquals(0, names(list).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertExits();
        // The host is closed so the next start is again a first run with an empty last_update.
        host.close();

        // "Yes" downloads the list again.
        StationsActivity empty = startWithoutServer();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("stations_list_empty"), shadowOf(dialog).getMessage().toString());
        // "Yes" starts a new list screen, told apart from the empty one by identity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(15000, () -> host.top() instanceof StationsActivity && host.top() != empty));
        host.run(1000);
        // The retried download stores all four stations from the server.
        assertEquals(4, names((StationsActivity) host.top()).size());
    }

    @Test
    public void aPushMessageStoresTheRemoteConfigValues() {
        startApp();
        // Lets the first remote config fetch finish before the push arrives.
        host.run(1200);
        // The push only marks the config stale and broadcasts; the list screen then fetches it
        // again.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("change", "config"))
                .create().startCommand(0, 1);
        host.run(300);

        assertEquals("3600", DatabaseManager.getInstance().variable_get("interstitial_frequency", ""));
        assertEquals("1", DatabaseManager.getInstance().variable_get("interstitial_quantity", ""));
        assertEquals("http://localhost:18765", DatabaseManager.getInstance().variable_get("domain_to_use", ""));
        // After the fetch the stale flag reads false; true here is only the default for a missing
        // key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("CONFIG_STALE", true));

        // A logo stored as a path (as an upgraded database keeps it) now loads from that domain.
        Station seoul = DatabaseManager.getInstance().station_load(101);
        // A bare path and an empty cached image make the loader fetch the logo from domain_to_use.
        seoul.setLogo_webp("/logos/101.png");
        seoul.setImagen("");
        DatabaseManager.getInstance().station_save(seoul);
        LazyBitmapManager.getInstance().loadStationBitmap(101, new ImageView(host.app), Bitmap.CompressFormat.PNG);
        // The image field is filled once the logo has been downloaded and stored.
        assertTrue(host.run(3000, () -> !DatabaseManager.getInstance().station_load(101).getImagen().isEmpty()));
    }

    @Test
    public void adsWithoutFillLeaveNoSpaceAndTheInterstitialFollowsItsPacing() {
        // Initialised before launch so the pacing values below are already stored when the app
        // reads them.
        DatabaseManager.init(host.app);
        // At most 2 interstitials per 600 s; the last one shown now and 2 already counted, so the
        // limit is reached.
        DatabaseManager.getInstance().variable_set("interstitial_frequency", "600");
        DatabaseManager.getInstance().variable_set("interstitial_quantity", "2");
        DatabaseManager.getInstance().variable_set("last_interstitial", String.valueOf(System.currentTimeMillis() / 1000));
        DatabaseManager.getInstance().variable_set("interstitial_count", "2");
        DatabaseManager.getInstance().variable_set("inline_adaptive_banners", "1");
        StationsActivity list = startApp();
        host.run(1500);

        LinearLayout banner = (LinearLayout) view(list, "layout_ads");
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // A banner that got no ad is hidden instead of keeping its space.
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        assertEquals(View.GONE, view(list, "fl_adplaceholder").getVisibility());
        // Two interstitials in the last 600 s: none is loaded.
        assertEquals(EnumAdStatus.PENDING, ReflectionHelpers.getField(list, "interstitial_status"));
        assertEquals("2", DatabaseManager.getInstance().variable_get("interstitial_count", ""));

        // 1 shown of 2 allowed inside the window, so a new load starts.
        DatabaseManager.getInstance().variable_set("interstitial_count", "1");
        list.pre_load_interstitial();
        assertEquals(EnumAdStatus.LOADING, ReflectionHelpers.getField(list, "interstitial_status"));
        host.run(100);
        // With no ad to fill it, the load falls back to PENDING.
        assertEquals(EnumAdStatus.PENDING, ReflectionHelpers.getField(list, "interstitial_status"));

        // The last interstitial is 601 s old, past the 600 s window, so the count is reset to "0"
        // and a load starts again.
        DatabaseManager.getInstance().variable_set("last_interstitial", String.valueOf(System.currentTimeMillis() / 1000 - 601));
        list.pre_load_interstitial();
        assertEquals("0", DatabaseManager.getInstance().variable_get("interstitial_count", ""));
        assertEquals(EnumAdStatus.LOADING, ReflectionHelpers.getField(list, "interstitial_status"));
        host.run(100);

        tap(list, "Café FM");
        assertTrue(host.top() instanceof StationActivity);
        // The station screen's banner takes the inline size that the database asks for.
        host.run(1000);
        AdView stationBanner = (AdView) ((LinearLayout) view(host.top(), "layout_ads")).getChildAt(0);
        // With inline_adaptive_banners set to "1", the station screen's banner gets a height of
        // 240.
        assertEquals(240, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(stationBanner, "adSize"), "height"));
    }
}
