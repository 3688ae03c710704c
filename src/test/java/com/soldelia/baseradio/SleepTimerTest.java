/*
 * Checks the sleep-timer settings screen against the player service: switching it on, choosing
 * minutes, letting the countdown stop playback, switching it off, choosing the running value again
 * and formatting the time left. openTimer stores the opened SleepTimerActivity in the timer field,
 * and status and minutes read their preferences from it, so openTimer must run first in each test.
 * choose simulates taps on preferences. The service's static sleep_app field is read by reflection
 * to tell whether a countdown thread exists.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;


import com.soldelia.baseradio.activities.SleepTimerActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.playback.AudioPlayerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The android.preference classes used here are deprecated; the annotation silences those warnings
 * for the whole class.
 */
@SuppressWarnings("deprecation")
public class SleepTimerTest extends AppTest {

    /**
     * Set by openTimer. Until then it is null, and status and minutes would throw a
     * NullPointerException.
     */
    private SleepTimerActivity timer;

    private SleepTimerActivity openTimer(Activity from) {
        // Opens the timer through the action_sleep_timer menu item of whichever screen is passed
        // in, resolved by resource name, then waits 300 ms for the activity to start.
        shadowOf(from).clickMenuItem(from.getResources().getIdentifier("action_sleep_timer", "id", from.getPackageName()));
        host.run(300);
        timer = host.top(SleepTimerActivity.class);
        assertNotNull(timer);
        return timer;
    }

    /** What a tap on a preference does: the change listener, then the new value. */
    private void choose(Preference preference, Object value) {
        // The new value is stored only when the listener accepts it; a listener that returns false
        // leaves the stored value unchanged.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            // Only SwitchPreference and ListPreference are handled; any other preference type
            // fails the cast.
            if (preference instanceof SwitchPreference) ((SwitchPreference) preference).setChecked((Boolean) value);
            else ((ListPreference) preference).setValue((String) value);
        }
        host.run(300);
    }

    private SwitchPreference status() {
        return (SwitchPreference) timer.findPreference("pref_sleep_timer_status");
    }

    private ListPreference minutes() {
        return (ListPreference) timer.findPreference("pref_sleep_timer_value");
    }

    /**
     * Reads AudioPlayerService's static sleep_app field. The tests expect it to be non-null while
     * a countdown is set and null after switching off.
     */
    private Object sleepThread() {
        return ReflectionHelpers.getStaticField(AudioPlayerService.class, "sleep_app");
    }

    @Test
    public void theTimerCountsDownAndStopsPlayback() {
        StationsActivity list = startApp();
        StationActivity station = play(list, "Seoul Beats");
        openTimer(station);
        // The minutes list exists only while the timer is on: it is absent before the switch is
        // turned on and present after.
        assertNull(timer.findPreference("pref_sleep_timer_value"));

        choose(status(), true);
        assertNotNull(timer.findPreference("pref_sleep_timer_value"));
        choose(minutes(), "1");
        // Within 2 s the switch's summary must show the one minute chosen.
        assertTrue(host.run(2000, () -> String.valueOf(status().getSummary()).equals("The player will stop in 1 minute.")));

        // Up to 70 s of host time covers the 60 s countdown with some slack. Afterwards the switch
        // has turned itself off and both screens show play icons.
        assertTrue(host.run(70000, () -> !host.player.isPlaying()));
        host.run(500);
        assertEquals(string("player_stopped_by_sleep"), ShadowToast.getTextOfLatestToast());
        assertFalse(status().isChecked());
        assertEquals(string("fa_icon_play"), text(list, "player_button"));
        assertEquals(string("fa_icon_play"), text(station, "btnAction"));

        // One tap plays it again.
        view(station, "btnAction").performClick();
        assertTrue(playing("Seoul Beats"));
    }

    @Test
    public void switchingOffCancelsTheCountdownAndPlaybackGoesOn() {
        StationsActivity list = startApp();
        play(list, "Seoul Beats");
        host.back();
        openTimer(list);
        choose(status(), true);
        choose(minutes(), "15");
        // Waits until the service holds a countdown thread, so that switching off below has
        // something to cancel.
        assertTrue(host.run(2000, () -> sleepThread() != null));

        choose(status(), false);
        host.run(300);
        assertNull(sleepThread());
        assertEquals(string("timer_was_off"), ShadowToast.getTextOfLatestToast());
        // Switching off must leave the player started.
        assertTrue(host.player.isPlayerStarted());
    }

    @Test
    public void choosingTheRunningValueAgainAsksToKeepOrRestart() {
        StationsActivity list = startApp();
        play(list, "Seoul Beats");
        host.back();
        List<String> sent = new ArrayList<>();
        // Keeps the extra of each sleep_settings broadcast to station_activity, so the test can
        // count how many times a countdown value was sent.
        onBroadcast("station_activity", intent -> {
            if ("sleep_settings".equals(intent.getStringExtra("message"))) sent.add(intent.getStringExtra("extra"));
        });
        openTimer(list);
        choose(status(), true);
        choose(minutes(), "15");
        assertEquals(1, sent.size());

        // Choosing the running value of 15 again brings up a dialog. Its positive button sends
        // nothing new, so the count stays at one.
        choose(minutes(), "15");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("the_timer_is_already_set"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(1, sent.size());

        // The negative button sends "15" again, and the new thread reports about 900 s left (15 ×
        // 60), within a tolerance of 3.
        choose(minutes(), "15");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertEquals(2, sent.size());
        assertEquals("15", sent.get(1));
        assertEquals(900, ((AudioPlayerService.ThreadSleepApp) sleepThread()).getRemainder(), 3);
    }

    @Test
    public void theTimeLeftReadsInWholeHoursAndMinutes() {
        StationsActivity list = startApp();
        // No playback is needed here, because the screen only has to exist so its timer_get_text
        // method can be called by reflection with a number of seconds.
        openTimer(list);
        // 3540 s gives 59 minutes; 3600 gives exactly 1 hour with no minutes part; 5400 gives 1
        // hour 30 minutes; 7260 gives 2 hours 1 minute, with singular or plural chosen by each
        // count.
        assertEquals("The player will stop in 59 minutes.", ReflectionHelpers.callInstanceMethod(timer, "timer_get_text", ReflectionHelpers.ClassParameter.from(int.class, 3540)));
        assertEquals("The player will stop in 1 hour.", ReflectionHelpers.callInstanceMethod(timer, "timer_get_text", ReflectionHelpers.ClassParameter.from(int.class, 3600)));
        assertEquals("The player will stop in 1 hour 30 minutes.", ReflectionHelpers.callInstanceMethod(timer, "timer_get_text", ReflectionHelpers.ClassParameter.from(int.class, 5400)));
        assertEquals("The player will stop in 2 hours 1 minute.", ReflectionHelpers.callInstanceMethod(timer, "timer_get_text", ReflectionHelpers.ClassParameter.from(int.class, 7260)));
    }
}
