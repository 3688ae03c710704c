/*
 * Checks what the first start does with the station server's data: the list shows the published
 * stations in name order, logos are downloaded and cached or left as a placeholder, and a station
 * already stored keeps its user data when the download refreshes it. Results are read back through
 * the DatabaseManager singleton after startApp.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheServersStationsInNameOrder() {
        StationsActivity list = startApp();

        assertEquals(Arrays.asList("Arirang Radio", "Busan Wave", "Café FM", "Seoul Beats"), names(list));
        // The pager starts on its first page, and the download has saved a non-empty last_update
        // variable.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) view(list, "pager")).getCurrentItem());
        assertFalse(DatabaseManager.getInstance().variable_get("last_update", "").isEmpty());
        // The unpublished station is stored but not listed.
        assertEquals(0, DatabaseManager.getInstance().station_load(105).getStatus());
    }

    @Test
    public void rowsDownloadAndCacheTheirLogosOrShowThePlaceholder() {
        StationsActivity list = startApp();
        // Waits up to 3 s for station 101's cached logo (getImagen) to be filled. host.run's
        // result is ignored here, so the next line asserts it.
        host.run(3000, () -> !DatabaseManager.getInstance().station_load(101).getImagen().isEmpty());

        assertFalse(DatabaseManager.getInstance().station_load(101).getImagen().isEmpty());
        // Busan Wave's logo is missing on the server: nothing is cached and the row keeps the placeholder.
        assertEquals("", DatabaseManager.getInstance().station_load(104).getImagen());
        ListView rows = rows(list);
        // ListView holds child views only for visible rows, so a row's position minus the first
        // visible position gives its child index.
        int row = names(list).indexOf("Busan Wave") - rows.getFirstVisiblePosition();
        ImageView logo = (ImageView) rows.getChildAt(row).findViewById(list.getResources().getIdentifier("station_image", "id", list.getPackageName()));
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // The placeholder is recognised by the pixel value 0xFF9E9E9E at (1,1); the downloaded
        // Seoul Beats logo must differ there.
        assertEquals(0xFF9E9E9E, shown.getPixel(1, 1));
        int seoul = names(list).indexOf("Seoul Beats") - rows.getFirstVisiblePosition();
        ImageView seoulLogo = (ImageView) rows.getChildAt(seoul).findViewById(logo.getId());
        assertTrue(((BitmapDrawable) seoulLogo.getDrawable()).getBitmap().getPixel(1, 1) != 0xFF9E9E9E);
    }

    @Test
    public void aStoredStationKeepsItsFavouriteAndCountersAcrossADownload() {
        // The database is set up and station 101 is saved before startApp, with favourite "Y",
        // last playback 1000 and play count 7, so the download has to merge into an existing row.
        DatabaseManager.init(host.app);
        Station stored = new Station(101, "Old name", "old", "http://old", "", "", "Y", 0, 1, 1000, 7, 0);
        DatabaseManager.getInstance().station_save(stored);

        startApp();

        Station station = DatabaseManager.getInstance().station_load(101);
        // The server's name and search text replace the stored ones, while favourite, play count
        // and last playback keep their stored values.
        assertEquals("Seoul Beats", station.getName());
        assertEquals("Y", station.getFavorite());
        assertEquals(7, station.getPlay_count());
        assertEquals(1000, station.getLast_playback());
        assertEquals("seoul beats k-pop hits all day", station.getSearch_text());
    }
}
