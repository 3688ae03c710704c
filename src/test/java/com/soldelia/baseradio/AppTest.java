package com.soldelia.baseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;
import com.soldelia.radiokpop.Host;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs the app from its launcher against the station server, with the host doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        // Each test gets a new host, which is closed after it, so no activity or player state
        // crosses tests.
        host = new Host();
        // Server reports left by an earlier test are dropped.
        host.server.reports.clear();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Starts the app and waits, as a person would, for the loading dialog to go. */
    protected StationsActivity startApp() {
        StationsActivity list = (StationsActivity) host.launch();
        // The private field dialog_delay turns null once the loading dialog is gone, so renaming
        // it in StationsActivity breaks every test.
        host.run(10000, () -> ReflectionHelpers.getField(list, "dialog_delay") == null);
        return list;
    }

    /** The list of the page the station screen shows now. */
    protected ListView rows(StationsActivity list) {
        Object pager = ReflectionHelpers.getField(list, "viewPager");
        int page = ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem();
        // These are the pages of the pager adapter. The page shown must already be created, or its
        // entry is null.
        Object[] pages = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "adapter"), "pages");
        return (ListView) ((androidx.fragment.app.Fragment) pages[page]).getView();
    }

    protected List<String> names(StationsActivity list) {
        ListView rows = rows(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) names.add(((Station) rows.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Taps the row of that station in the page shown. */
    protected void tap(StationsActivity list, String name) {
        ListView rows = rows(list);
        // The station must be listed in the page shown; an index of -1 makes getView fail.
        int position = names(list).indexOf(name);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Gives the work started by the tap time to run before the caller checks.
        host.run(200);
    }

    /** Taps the station and waits, as long as a slow stream may take, until it plays. */
    protected StationActivity play(StationsActivity list, String name) {
        tap(list, name);
        assertTrue(playing(name));
        // The station screen reads its station half a second after it opens.
        host.run(600);
        return host.top(StationActivity.class);
    }

    protected boolean playing(String name) {
        // Both must hold, so a station still playing from before does not count.
        return host.run(20000, () -> host.player.isPlayerStarted() && host.player.getStation().getName().equals(name));
    }

    /** Calls back with each local broadcast the app sends on that action. */
    protected void onBroadcast(String action, Consumer<Intent> listener) {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        }, new IntentFilter(action));
    }

    protected View view(android.app.Activity activity, String id) {
        // Ids are looked up by name, and an id the layout lacks gives null.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    protected String text(android.app.Activity activity, String id) {
        return ((android.widget.TextView) view(activity, id)).getText().toString();
    }

    protected String string(String name) {
        return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
    }
}
