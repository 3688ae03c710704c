/*
 * Checks the database layer and SimpleRequest inside the Robolectric sandbox. Each test drops the
 * DatabaseManager singleton first, so the next getInstance opens the database of the current
 * test's application. One test works on a fresh database, one plants an old schema at version 12
 * before the manager first opens it, and one checks the HTTP status that SimpleRequest reports
 * against the local station server and against a port where nothing listens.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soldelia.baseradio.models.SimpleRequest;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;

import stationserver.StationServer;

// The same sandbox as the app's tests, whose station server this process already runs.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseTest {

    private Application app;

    @Before
    public void newApp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static instance so a manager left by an earlier test is not reused with its
        // old database.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
    }

    @Test
    public void aFirstRunCreatesTheStationAndVariableTables() {
        DatabaseManager database = DatabaseManager.getInstance(app);
        database.station_save(new Station(7, "Café FM", "Indie", "http://s/7", "", "", 1, 0));
        List<Station> stations = database.station_load_all();
        assertEquals(1, stations.size());
        // The search text is the name and the description, lower-cased and without accents: "Café
        // FM" and "Indie" give "cafe fm indie".
        assertEquals("cafe fm indie", stations.get(0).getSearch_text());

        // An absent name returns the given default.
        assertEquals("none", database.variable_get("domain_to_use", "none"));
        database.variable_set("domain_to_use", "http://a");
        database.variable_set("domain_to_use", "http://b");
        // The second set replaces the value instead of adding a second row.
        assertEquals("http://b", database.variable_get("domain_to_use", "none"));
        database.variable_del("domain_to_use");
        // After deletion the default comes back.
        assertEquals("none", database.variable_get("domain_to_use", "none"));
    }

    @Test
    public void anOlderDatabaseIsUpgradedToVersion15() {
        // Built by hand before the manager runs, so the first open finds an existing file with an
        // older version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radiokpop.sql"), null);
        // The old station table has 20 columns; after the upgrade it has 21, as checked below.
        old.execSQL("CREATE TABLE `station` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `nid` INTEGER NOT NULL UNIQUE, `name` VARCHAR, "
                + "`description` VARCHAR, `streaming` VARCHAR, `relay` VARCHAR, `imagen` VARCHAR, `logo_webp` VARCHAR, `favorite` VARCHAR, "
                + "`frequency` VARCHAR, `long_description` VARCHAR, `website` VARCHAR, `facebook` VARCHAR, `sorter` INTEGER, `status` INTEGER, "
                + "`last_playback` INTEGER, `play_count` INTEGER, `player_type` INTEGER, `last_check` INTEGER, `search_text` VARCHAR)");
        old.execSQL("CREATE TABLE `variable` (`name` VARCHAR PRIMARY KEY, `value` VARCHAR)");
        // The name and description carry HTML entities and the logo is a full URL, so the test can
        // see whether the upgrade decodes the text and strips the domain.
        old.execSQL("INSERT INTO `station` (`nid`, `name`, `description`, `streaming`, `relay`, `imagen`, `logo_webp`, `favorite`, `status`, "
                + "`sorter`, `last_playback`, `play_count`, `player_type`, `last_check`, `search_text`) VALUES (?, ?, ?, ?, '', '', ?, 'Y', 1, 0, 0, 3, 0, 0, '')",
                new Object[]{9, "Caf&eacute; &amp; Co", "Jazz &amp; Soul", "http://s/9", "https://appserver.example.com/logos/9.webp"});
        // Version 12 makes the manager's open run its upgrade path up to 15.
        old.setVersion(12);
        old.close();

        // The first getInstance opens the file and runs the upgrade before the rows are read.
        List<Station> stations = DatabaseManager.getInstance(app).station_load_all();

        assertEquals(1, stations.size());
        Station station = stations.get(0);
        assertEquals("Café & Co", station.getName());
        assertEquals("Jazz & Soul", station.getDescription());
        // The search text is rebuilt from the decoded fields, since the planted row had an empty
        // one.
        assertEquals("cafe & co jazz & soul", station.getSearch_text());
        // Scheme and host are stripped, leaving only the path, as Misc.remove_domain does.
        assertEquals("/logos/9.webp", station.getLogo_webp());
        assertEquals("Y", station.getFavorite());
        // The upgrade leaves unpublish_once at 0 on the existing row.
        assertEquals(0, station.getUnpublish_once());
        // Reopened read-only to read the stored version and the table layout straight from SQLite.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("radiokpop.sql").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(15, upgraded.getVersion());
        try (Cursor columns = upgraded.rawQuery("PRAGMA table_info(`station`)", null)) {
            assertEquals(21, columns.getCount());
        }
        upgraded.close();
    }

    @Test
    public void simpleRequestTellsTheStatusOfAnAddress() throws Exception {
        // Starts the local station server, the same one the app tests use.
        StationServer.start();
        assertTrue(new SimpleRequest(StationServer.BASE + "/api/notices/radiokpop").isOK());

        SimpleRequest missing = new SimpleRequest(StationServer.BASE + "/nothing/here");
        assertFalse(missing.isOK());
        // The server's 404 reaches the caller as the response code.
        assertEquals(404, missing.getResponseCode());

        int port;
        // Asks the system for a free port, then closes the socket so that nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A connection that cannot be made reports 602 rather than throwing.
        assertEquals(602, new SimpleRequest("http://localhost:" + port + "/").getResponseCode());
    }
}
