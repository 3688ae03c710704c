/*
 * Drives the station screens, the player service and the test report server through Robolectric to
 * check playback from end to end: opening a station, stopping and restarting it from either
 * screen, a failing stream, where the notification leads, audio focus changes and a null station
 * handed to the service. Each test starts the app with the inherited startApp. It then steps the
 * shared host's clock with host.run, so that broadcasts, timers and server calls can arrive before
 * the asserts. Once recordPlayerStates has registered, the states list collects the "message"
 * extra of every audio_player_service broadcast, so a test can check which player messages came
 * and in what order.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;


import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaybackTest extends AppTest {

    /**
     * Filled only after recordPlayerStates has run. JUnit builds a new test object for each test
     * method, so entries never carry over from one test to the next.
     */
    private final List<String> states = new ArrayList<>();

    private void recordPlayerStates() {
        // Appends each broadcast's message extra in the order it arrives, which is the order that
        // the indexOf comparison in aTappedStationOpensAndPlays relies on.
        onBroadcast("audio_player_service", intent -> states.add(intent.getStringExtra("message")));
    }

    /**
     * Taps the named row and returns the StationActivity then on top, failing the test at once if
     * the tap opened nothing.
     */
    private StationActivity open(StationsActivity list, String name) {
        tap(list, name);
        StationActivity station = host.top(StationActivity.class);
        assertNotNull(station);
        return station;
    }

    @Test
    public void aTappedStationOpensAndPlays() {
        StationsActivity list = startApp();
        recordPlayerStates();
        StationActivity station = open(list, "Seoul Beats");

        // Playback must already be under way right after the tap, before any host time is
        // advanced.
        assertTrue(playing("Seoul Beats"));
        host.run(600);
        // Lets 600 ms of host time pass so the player's broadcasts are delivered, then requires
        // message "1" to appear before message "2" in the recorded order.
        assertTrue(states.indexOf("1") < states.indexOf("2"));
        assertEquals("Seoul Beats", text(station, "txtRadioName"));
        assertEquals("98.5 FM", text(station, "txtFrequency"));
        assertEquals("The biggest K-Pop hits from Seoul, all day long.", text(station, "txtLongDescription"));
        // Both link rows are expected to be GONE for this station, so they take no layout space at
        // all rather than being merely invisible.
        assertEquals(View.GONE, view(station, "containerWebSite").getVisibility());
        assertEquals(View.GONE, view(station, "containerFacebook").getVisibility());
        assertEquals(string("fa_icon_stop"), text(station, "btnAction"));

        // The More button opens a PopupWindow, not an activity, so the popup is fetched from the
        // application's shadow, and its txtRadioName2 field is looked up by resource name.
        view(station, "btnMore").performClick();
        android.widget.PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Seoul Beats", ((android.widget.TextView) popup.getContentView().findViewById(
                station.getResources().getIdentifier("txtRadioName2", "id", station.getPackageName()))).getText().toString());

        // The service's foreground notification carries the station name as its text, and the list
        // screen's mini player shows the same name.
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        assertEquals("Seoul Beats", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(View.VISIBLE, view(list, "player_buttons_wrapper").getVisibility());
        assertEquals("Seoul Beats", text(list, "play_station_name"));

        // Waits up to 3 s for the first report to reach the test server, then 500 ms more so that
        // a duplicate report would have time to arrive and break the count of one.
        host.run(3000, () -> !host.server.reports.isEmpty());
        host.run(500);
        assertEquals(1, host.server.reports.size());
        Map<String, String> report = host.server.reports.get(0);
        assertEquals("good", report.get("kind"));
        assertEquals("101", report.get("nid"));
        assertEquals("Seoul Beats", report.get("name"));
    }

    @Test
    public void stopAndPlayAgainFromBothScreens() {
        StationsActivity list = startApp();
        StationActivity station = play(list, "Café FM");

        // Stop from the station screen, then 300 ms for the service to settle before the button
        // must show the play icon; a second tap starts the same station again.
        view(station, "btnAction").performClick();
        host.run(300);
        assertFalse(host.player.isPlaying());
        assertEquals(string("fa_icon_play"), text(station, "btnAction"));
        view(station, "btnAction").performClick();
        assertTrue(playing("Café FM"));

        // Back on the list, the same stop and play pair is run through the mini player's
        // player_button.
        host.back();
        assertEquals(list, host.top());
        view(list, "player_button").performClick();
        assertFalse(host.player.isPlaying());
        assertEquals(string("fa_icon_play"), text(list, "player_button"));
        view(list, "player_button").performClick();
        // A restart from the list shows the loading spinner at once; the stop icon is expected
        // only after 300 ms more.
        assertEquals(View.VISIBLE, view(list, "progressBarLoading").getVisibility());
        assertTrue(playing("Café FM"));
        host.run(300);
        assertEquals(string("fa_icon_stop"), text(list, "player_button"));
    }

    @Test
    public void aFailingStationIsRetriedReportedAndHidden() {
        StationsActivity list = startApp();
        recordPlayerStates();
        StationActivity station = open(list, "Arirang Radio");

        // host.run with a condition returns whether it became true in time, so this waits up to 15
        // s for the failing stream's message "4" and fails if it never comes.
        assertTrue(host.run(15000, () -> states.contains("4")));
        host.run(1000);
        assertFalse(host.player.isPlaying());
        assertEquals(string("fa_icon_play"), text(station, "btnAction"));
        // After the failure the player is stopped, the list's mini player is gone, a toast
        // explains it, the station's unpublish-once counter is 1 and its row drops out of the
        // list.
        assertEquals(View.GONE, view(list, "player_buttons_wrapper").getVisibility());
        assertEquals(string("could_not_be_reproduced"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseManager.getInstance().station_load(103).getUnpublish_once());
        assertFalse(names(list).contains("Arirang Radio"));

        // The second failure in a row asks to report the station.
        states.clear();
        // states was cleared just before this, so the wait below reacts only to the retry's "4"
        // and not to the one left from the first attempt.
        view(station, "btnAction").performClick();
        assertTrue(host.run(15000, () -> states.contains("4")));
        host.run(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("could_not_be_reproduced_report"), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog sends a "bad" report. The test waits for the notify_sent toast,
        // then reads the most recent report, so any earlier entry in the list is ignored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(3000, () -> string("notify_sent").equals(ShadowToast.getTextOfLatestToast())));
        Map<String, String> report = host.server.reports.get(host.server.reports.size() - 1);
        assertEquals("bad", report.get("kind"));
        assertEquals("103", report.get("nid"));
        assertEquals("Arirang Radio", report.get("name"));
        assertEquals("http://localhost:18765/streams/missing.wav", report.get("url"));
        assertEquals("Radio K-Pop", report.get("app"));
    }

    @Test
    public void theNotificationOpensTheScreenLastShown() {
        StationsActivity list = startApp();
        play(list, "Seoul Beats");
        // The notification's content intent follows the screen on top: StationActivity while the
        // station is shown, and StationsActivity after going back.
        assertEquals(StationActivity.class.getName(), notificationTarget());

        host.back();
        assertEquals(StationsActivity.class.getName(), notificationTarget());
    }

    /**
     * Reads the component class of the intent saved in the PendingIntent of the service's latest
     * foreground notification.
     */
    private String notificationTarget() {
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void losingAudioFocusStopsAndRegainingResumes() {
        StationsActivity list = startApp();
        play(list, "Seoul Beats");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request that the shadow AudioManager recorded,
        // and it is called directly to simulate another app.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A loss stops playback, and a later gain resumes it without any tap.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(host.player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing("Seoul Beats"));

        // After another app takes focus for good, playing again asks for it anew.
        Object request = shadowOf(audio).getLastAudioFocusRequest();
        // The request captured just before this second loss must differ from the one recorded
        // after back and a tap on the list's play button, which shows that playing again made a
        // new focus request.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.back();
        view(list, "player_button").performClick();
        assertTrue(playing("Seoul Beats"));
        assertNotSame(request, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void aStationPlaysAfterTheServiceWasGivenNone() {
        startApp();
        // A null station comes first and a real one second; the second call must still start
        // playback.
        host.player.playAudio(null);
        host.player.playAudio(DatabaseManager.getInstance().station_load(101));
        assertTrue(playing("Seoul Beats"));
    }
}
