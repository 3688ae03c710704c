/*
 * Checks how the playing song's name reaches the station screen, the list and an in-app browser
 * that searches for it. searchSong waits for the name on a station screen, taps it and returns the
 * BrowserActivity that opens. The tests then check the URL loaded into its WebView, its back and
 * close handling, its error page, and what it does when started directly with or without a
 * song_name extra. SEARCH is the exact search URL expected for the fixture song, with the name
 * form-encoded.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SongNameTest extends AppTest {

    /**
     * Spaces become '+', so " - " turns into "+-+". The same string also serves as a history entry
     * and as the URL of the simulated failed load.
     */
    private static final String SEARCH = "http://localhost:18765/search?q=NewJeans+-+Hype+Boy&nota=1&";

    /** Taps the song name on the station screen once it shows. */
    private BrowserActivity searchSong(StationActivity station) {
        // The name is not there the moment playback starts, so this waits up to 3 s for it and
        // fails the test otherwise.
        assertTrue(host.run(3000, () -> view(station, "textSongName").getVisibility() == View.VISIBLE));
        view(station, "textSongName").performClick();
        host.run(300);
        BrowserActivity browser = host.top(BrowserActivity.class);
        assertNotNull(browser);
        return browser;
    }

    @Test
    public void thePlayingStationsSongShowsOnBothScreens() {
        StationsActivity list = startApp();
        // What the list shows when it hands the name on (a later buffering hides it again).
        List<String> listShows = new ArrayList<>();
        // Samples the list's song row at the moment each set_song_name broadcast is delivered,
        // recording "hidden" when its wrapper is not visible; only the first sample is checked.
        onBroadcast("stations_activity", intent -> {
            if ("set_song_name".equals(intent.getStringExtra("message"))) {
                listShows.add(view(list, "song_name_wrapper").getVisibility() == View.VISIBLE ? text(list, "song_name") : "hidden");
            }
        });
        StationActivity station = play(list, "Seoul Beats");

        assertTrue(host.run(3000, () -> view(station, "textSongName").getVisibility() == View.VISIBLE));
        assertEquals("NewJeans - Hype Boy", text(station, "textSongName"));
        assertEquals("NewJeans - Hype Boy", listShows.get(0));

        // Café FM has no song name: it stays hidden.
        host.back();
        // After switching to a station with no song name, the list's song row must be GONE once 1
        // s has passed.
        play(list, "Café FM");
        host.run(1000);
        assertEquals(View.GONE, view(list, "song_name_wrapper").getVisibility());
    }

    @Test
    public void tappingTheSongSearchesItInTheBrowser() {
        StationsActivity list = startApp();
        StationActivity station = play(list, "Seoul Beats");
        BrowserActivity browser = searchSong(station);
        // While the browser is on top, the notification opens BrowserActivity.
        Notification notification = shadowOf(host.player).getLastForegroundNotification();
        assertEquals(BrowserActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        WebView web = (WebView) view(browser, "webView1");
        assertEquals(SEARCH, shadowOf(web).getLastLoadedUrl());

        // Back steps through the page history first, then closes the browser.
        shadowOf(web).pushEntryToHistory(SEARCH);
        // History is built by hand in the shadow, first the search page and then a news page
        // loaded over it, so the first back lands on the search URL and the second leaves the
        // browser.
        web.loadUrl("http://localhost:18765/news");
        shadowOf(web).pushEntryToHistory("http://localhost:18765/news");
        host.back();
        assertEquals(SEARCH, web.getUrl());
        host.back();
        assertEquals(station, host.top());

        // The list's song name opens it too; the close item and the up arrow finish it.
        host.back();
        // From the list, both the song_name text and the song_image_search icon open the browser.
        // The close_browser item and android.R.id.home are passed straight to
        // onOptionsItemSelected, and each must return to the list.
        view(list, "song_name").performClick();
        host.run(300);
        browser = host.top(BrowserActivity.class);
        browser.onOptionsItemSelected(new RoboMenuItem(browser.getResources().getIdentifier("close_browser", "id", browser.getPackageName())));
        host.run(100);
        assertEquals(list, host.top());
        view(list, "song_image_search").performClick();
        host.run(300);
        browser = host.top(BrowserActivity.class);
        browser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.run(100);
        assertEquals(list, host.top());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageAndTryAgainReloads() {
        StationsActivity list = startApp();
        BrowserActivity browser = searchSong(play(list, "Seoul Beats"));
        WebView web = (WebView) view(browser, "webView1");

        // The WebViewClient's error callback is called directly with code -2. The view must switch
        // to the bundled Page_Not_found.html asset, and the internet_required dialog's positive
        // button must load the search URL again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", SEARCH);
        assertEquals("file:///android_asset/Page_Not_found.html", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("internet_required"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(SEARCH, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aSongNameWithADollarSignIsSearchedAsItIs() {
        // The '$' must reach the query percent-encoded as %24, with spaces as '+', as in SEARCH.
        Intent intent = new Intent(host.app, BrowserActivity.class).putExtra("song_name", "Ke$ha - Tik Tok");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertEquals("http://localhost:18765/search?q=Ke%24ha+-+Tik+Tok&nota=1&", shadowOf((WebView) view(browser, "webView1")).getLastLoadedUrl());
    }

    @Test
    public void theBrowserWithoutASongNameFinishesAtOnce() {
        // Built with no extras and only created: without song_name the activity is already
        // finishing after onCreate.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).create().get();
        assertTrue(browser.isFinishing());
    }
}
