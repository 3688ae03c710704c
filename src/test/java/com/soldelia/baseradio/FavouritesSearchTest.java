/*
 * Drives the favourite hearts and the search box through the running app and reads the results
 * from the database and from the visible page's rows. Stations are known by the server's nids,
 * with 101 for Seoul Beats and 102 for Café FM. The first test also restarts the app to check
 * which tab opens, and the second searches in both tabs, including through a search intent sent to
 * the list screen.
 */
package com.soldelia.baseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class FavouritesSearchTest extends AppTest {

    /**
     * Resolves a colour resource by name so it can be compared with the heart's text colour.
     */
    private int color(String name) {
        return host.app.getColor(host.app.getResources().getIdentifier(name, "color", host.app.getPackageName()));
    }

    @Test
    public void heartsOfBothScreensMarkFavouritesAndTheFavoriteTabListsThem() {
        StationsActivity list = startApp();
        ViewPager pager = (ViewPager) view(list, "pager");
        // With no favourites stored yet, the app opens on the "all" tab.
        assertEquals(0, pager.getCurrentItem());

        play(list, "Seoul Beats");
        // After playing and going back, the list screen's heart shows the station just played.
        host.back();
        TextView heart = (TextView) view(list, "favorite_station");
        // The heart is unselected before the first tap.
        assertEquals(color("btnNotSelectedColor"), heart.getCurrentTextColor());
        heart.performClick();
        assertEquals("Y", DatabaseManager.getInstance().station_load(101).getFavorite());
        assertEquals(color("btnSelectedColor"), heart.getCurrentTextColor());

        // Playing a second station moves the list's heart to Café FM for the later checks.
        StationActivity station = play(list, "Café FM");
        view(station, "btnFavorites").performClick();
        // Lets the click on the station screen finish before the database is read.
        host.run(100);
        assertEquals("Y", DatabaseManager.getInstance().station_load(102).getFavorite());
        host.back();

        // Page 1 is the "favorite" source.
        pager.setCurrentItem(1);
        host.run(300);
        // Both favourites are listed, one from each screen's heart.
        assertEquals(Arrays.asList("Café FM", "Seoul Beats"), names(list));

        // The list's heart now refers to Café FM, the last station played.
        heart.performClick();
        assertEquals("N", DatabaseManager.getInstance().station_load(102).getFavorite());
        assertEquals(color("btnNotSelectedColor"), heart.getCurrentTextColor());
        // The open favourites page drops the station at once, without switching tabs.
        assertEquals(Collections.singletonList("Seoul Beats"), names(list));

        // With favourites stored, the app opens on the "favorite" tab.
        host.close();
        StationsActivity again = startApp();
        assertEquals(1, ((ViewPager) view(again, "pager")).getCurrentItem());
    }

    @Test
    public void searchFiltersTheTabShownIgnoringCaseAndAccents() {
        StationsActivity list = startApp();
        // The options menu the activity saved, which holds the search item.
        Menu menu = ReflectionHelpers.getField(list, "mMenu");
        MenuItem item = menu.findItem(list.getResources().getIdentifier("menu_search", "id", list.getPackageName()));
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // Upper-case and unaccented "CAFE" still matches "Café FM".
        search.setQuery("CAFE", false);
        assertEquals(Collections.singletonList("Café FM"), names(list));
        // "ballads" matches no station name, so the match comes from the description held in the
        // search text.
        search.setQuery("ballads", false);
        assertEquals(Collections.singletonList("Arirang Radio"), names(list));
        search.setQuery("jazz", false);
        assertEquals(Collections.emptyList(), names(list));

        item.collapseActionView();
        host.run(100);
        // Collapsing the search shows all four stations again.
        assertEquals(4, names(list).size());

        // A search intent for the list screen comes back to it and sets the query.
        item.expandActionView();
        // The intent goes to the running list screen, which takes it as its new intent.
        host.start(new Intent(Intent.ACTION_SEARCH).setClass(host.app, StationsActivity.class).putExtra(SearchManager.QUERY, "busan"));
        host.run(300);
        assertEquals(Intent.ACTION_SEARCH, list.getIntent().getAction());
        assertEquals("busan", search.getQuery().toString());
        assertEquals(Collections.singletonList("Busan Wave"), names(list));

        // In the "favorite" tab only favourites match.
        com.soldelia.baseradio.models.Station seoul = DatabaseManager.getInstance().station_load(101);
        // Marked a favourite in the database only; switching to page 1 below makes that page read
        // it again.
        seoul.setFavorite("Y");
        DatabaseManager.getInstance().station_save(seoul);
        ((ViewPager) view(list, "pager")).setCurrentItem(1);
        host.run(300);
        // "a" appears in more than one station name, yet only the single favourite is listed on
        // this page.
        search.setQuery("a", false);
        assertEquals(Collections.singletonList("Seoul Beats"), names(list));
        search.setQuery("cafe", false);
        // Café FM matches the text but is no longer a favourite, so the page is empty.
        assertEquals(Collections.emptyList(), names(list));
    }
}
