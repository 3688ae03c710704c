/*
 * On each start, sets up the database, the ad manager and the placeholder bitmap, then chooses
 * between two paths. If last_update holds any text, the list screen opens at once from what is
 * stored. Otherwise one GET fetches the station list and merges it into the database through
 * save_stations. Only a usable answer stamps last_update, so a failed first run downloads again on
 * the next start. Every path ends in open_stations, which replaces this screen with
 * StationsActivity.
 */
package com.soldelia.baseradio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import projects.dcortes.com.baseproject.service.ServiceHandler;

/**
 * Start screen: readies what the list screen reads and, on the first run (empty last_update),
 * downloads the station list before opening StationsActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * The application context, not the activity, is kept because the response lambda runs after
     * onCreate returns and uses it for every database call.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        String packageName = getPackageName();
        context = getApplicationContext();

        // Layouts, drawables and strings are looked up by name in the running package rather than
        // through R; getIdentifier gives 0 for a name it cannot find.
        setContentView(resources.getIdentifier("activity_splash_screen", "layout", packageName));

        // init runs before any getInstance(context) call below, including the one inside the
        // response lambda.
        DatabaseManager.init(context);
        AdManager.getInstance().init(context, resources, packageName);
        LazyBitmapManager.getInstance().setPlaceholder(BitmapFactory.decodeResource(resources,
                resources.getIdentifier("temp_img", "drawable", packageName)));
        // Stations hidden once show again on a new start.
        DatabaseManager.getInstance(context).station_reset_unpublish_once();

        // Any non-empty value skips the download, whatever its age; only an empty or absent
        // last_update reaches the request.
        if (!DatabaseManager.getInstance(context).variable_get("last_update", "").equals("")) {
            open_stations();
            return;
        }

        String app_id = resources.getString(resources.getIdentifier("app_id", "string", packageName));
        // String.replace swaps every occurrence of the text app_id in the URL, e.g.
        // ".../stations/app_id" with app id "abc" becomes ".../stations/abc".
        String stations_url = resources.getString(resources.getIdentifier("stations_url", "string", packageName))
                .replace("app_id", app_id);

        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        // GET with no parameters; the JSON body is parsed into Stations, whose stations array may
        // be missing.
        serviceHandler.objectRequest(stations_url, Request.Method.GET, new ArrayMap<>(), Stations.class,
                response -> {
                    // A null body or a missing array saves nothing and leaves last_update empty,
                    // so the next start tries the download again.
                    if (response != null && response.getStations() != null) {
                        save_stations(response.getStations());
                        // Stored as whole seconds, e.g. 1234567 ms becomes "1234".
                        DatabaseManager.getInstance(context).variable_set("last_update",
                                String.valueOf(System.currentTimeMillis() / 1000));
                    }
                    // The list opens whether or not anything was saved.
                    open_stations();
                },
                // The list screen offers the retry when nothing could be stored.
                error -> open_stations());
    }

    /**
     * A station already stored keeps its favourite and counters; a new one is saved as it comes.
     */
    private void save_stations(Station[] stations) {
        DatabaseManager database = DatabaseManager.getInstance(context);
        // Each downloaded station is matched by its nid against the stored rows.
        for (Station server : stations) {
            Station stored = database.station_load(server.getNid());
            if (stored != null) {
                // Only the server's fields are copied onto the stored row, so its local fields
                // survive the save below.
                stored.update_data(server.getName(), server.getDescription(), server.getStreaming(), server.getRelay(),
                        server.getImagen(), server.getLogo_webp(), server.getFrequency(), server.getLong_description(),
                        server.getWebsite(), server.getFacebook(), server.getStatus(), server.getPlayer_type());
                database.station_save(stored);
            } else {
                // The search text is built from the downloaded fields before the row is first
                // written.
                server.refresh_search_text();
                database.station_save(server);
            }
        }
    }

    private void open_stations() {
        startActivity(new Intent(this, StationsActivity.class));
        // finish removes the splash screen from the back stack, so Back on the list does not
        // return here.
        finish();
    }
}
