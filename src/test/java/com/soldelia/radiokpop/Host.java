package com.soldelia.radiokpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelia.baseradio.activities.SplashScreenActivity;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * Does the Android system's part for the app under Robolectric, and no more: starts the activities
 * the app asks for and finishes those it finishes, binds AudioPlayerService, and stands in for the
 * device's MediaPlayer (a stream that answers 200 prepares; another one fails as on a device).
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer server;
    public final AudioPlayerService player;
    /** Activities the app started outside itself (web links, privacy policy...). */
    public final List<Intent> external = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private ShadowMediaPlayer lastMediaPlayer;

    public Host() throws Exception {
        server = StationServer.start();
        // Each run starts with a new application, so the app's database singleton starts again.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        // A static field outlives the application, so this one is cleared for each run too.
        ReflectionHelpers.setStaticField(AudioPlayerService.class, "sleep_app", null);

        // Remembers the player made last; the info provider below takes it as the one whose data
        // source is being set.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> lastMediaPlayer = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // The URL sits in the data source's private field.
            String url = ReflectionHelpers.getField(dataSource, "dataSource");
            // A reachable stream reports a duration of 3,600,000 ms, one hour.
            if (answers(url)) return new ShadowMediaPlayer.MediaInfo(3_600_000, 200);
            // Taken now, before another player is created and replaces lastMediaPlayer.
            ShadowMediaPlayer failing = lastMediaPlayer;
            // Posted, not called, so the error reaches the app after setDataSource returns.
            failing.postEvent((mediaPlayer, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        });

        player = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Every bind to AudioPlayerService gets this one service's binder, so the tests and the
        // app share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), player.onBind(null));
    }

    /**
     * True only for a 200; a bad URL, a refused connection or a connect over 3 s gives false.
     */
    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the app from its launcher activity and runs it until the screen settles. */
    public Activity launch() {
        start(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        // Waits up to 15 s for the app to get past its launcher and splash screens.
        run(15000, () -> !(top() instanceof MainActivity) && !(top() instanceof SplashScreenActivity));
        run(1500);
        return top();
    }

    public Activity top() {
        // Null when the stack is empty.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        // Null when there is no top activity or it is of another type.
        return type.isInstance(top) ? (T) top : null;
    }

    /** Runs the main looper (and so the app) for up to ms of real and app time, until done holds. */
    public boolean run(long ms, BooleanSupplier done) {
        // Returns whether done held, checked once more at the deadline.
        long deadline = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // The app's clock follows the real one, which the server and the players live in.
            long now = System.currentTimeMillis();
            // At least 1 ms a pass, so the app's clock always moves; 7 ms of wall time since the
            // last pass idles the looper 7 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            // Activities started or finished by the tasks just run are handled before done is
            // checked.
            pump();
            if (done.getAsBoolean()) return true;
            try {
                // Gives the server and player threads time between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    public void run(long ms) {
        run(ms, () -> false);
    }

    /** Starts what the app asked for and removes what it finished. */
    private void pump() {
        // Only intents naming a component in this app's package are started; implicit ones and
        // other apps' go to external.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) start(intent);
            else external.add(intent);
        }
        // Top down, so removing by index never skips an entry.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            // Read before the removal changes the size.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // System order: the finishing activity pauses, the one now on top comes back if it was
            // stopped, then the finishing one stops and is destroyed.
            pause(controller);
            if (wasTop && !stack.isEmpty() && stopped.remove(topController())) {
                paused.remove(topController());
                topController().restart().resume();
            }
            // A stopped activity is not stopped twice.
            if (!stopped.remove(controller)) controller.stop();
            paused.remove(controller);
            controller.destroy();
        }
    }

    private ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1);
    }

    private void pause(ActivityController<? extends Activity> controller) {
        // Pauses at most once; a stopped activity is already past pause.
        if (!paused.contains(controller) && !stopped.contains(controller)) controller.pause();
        paused.add(controller);
    }

    /** Starts an activity as the system does for an intent sent to the app. */
    public void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // An activity missing from the manifest throws here, rethrown below as
            // IllegalStateException.
            int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            // A singleTop activity already on top gets onNewIntent instead of a second instance.
            if (below != null && type.isInstance(below.get()) && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                below.newIntent(intent);
                return;
            }
            if (below != null) pause(below);
            // Created, started and resumed between the pause and the stop of the one below, as on
            // a device.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (below != null && !stopped.contains(below)) {
                below.stop();
                stopped.add(below);
            }
            stack.add(controller);
            // Handles at once what the new activity started or finished during setup.
            pump();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the system back key on the top activity. */
    public void back() {
        // Needs an activity on the stack.
        Activity top = top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets the app handle the press and any finish it caused.
        run(300);
    }

    /** Ends the run: the activities go and the player service stops. */
    public void close() {
        while (!stack.isEmpty()) {
            // pump removes each finished top, so the loop ends when the stack is empty.
            top().finish();
            pump();
        }
        player.onDestroy();
    }

    /** The text a person sees on the screen, one line a view. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses count too; empty text adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order, so lines follow the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
