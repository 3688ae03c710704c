/*
 * Runs the app's main radio screen: a two-tab station list (all and favorites) in a ViewPager,
 * with a mini-player bar above it that mirrors a bound AudioPlayerService. Station taps come back
 * from the pager adapter through onStationPlay, which may first show an interstitial ad whose show
 * budget is kept as string variables in DatabaseManager, and then opens StationActivity. Player
 * state reaches the activity as local broadcasts handled by three receivers, and the activity
 * sends its own commands to other screens with sendMessageToActivity. A background thread polls
 * the song name once a minute. Volley requests fetch notices and station details and report
 * working or broken stations. A banner with a native-ad fallback, Firebase Remote Config values
 * and the consent form are set up around this flow.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldelia.baseradio.adapters.StationsViewPagerAdapter;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.controller.CheckOlder;
import com.soldelia.baseradio.interfaces.OnStationPlayListener;
import com.soldelia.baseradio.models.EnumAdStatus;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Notice;
import com.soldelia.baseradio.models.Notices;
import com.soldelia.baseradio.models.SongName;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.Misc;
import com.soldelia.baseradio.utils.misc.MyFirebaseMessagingService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import projects.dcortes.com.baseproject.service.ServiceHandler;

/**
 * The service is bound asynchronously in onCreate, so audioPlayerService stays null until
 * onServiceConnected runs. Most methods below dereference it directly and depend on an enclosing
 * catch or on being called after binding. The pager adapter reaches this class as an
 * OnStationPlayListener only after set_listview_listener has registered it.
 */
public class StationsActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, ViewPager.OnPageChangeListener, OnStationPlayListener {

    //Types of broadcast messages
    public static final String BROADCAST_MESSAGE = "message";
    /**
     * BROADCAST_MESSAGE and BROADCAST_EXTRA are the intent extra keys read by every receiver here
     * and written by sendMessageToActivity. BROADCAST_SENDER serves two roles: it is the action of
     * outgoing broadcasts, and it is the tag handed to the service as the current foreground
     * activity.
     */
    public static final String BROADCAST_EXTRA = "extra";
    public static final String BROADCAST_SENDER = "stations_activity";
    private Context context;
    private ViewPager viewPager;
    private StationsViewPagerAdapter adapter;
    private Typeface typefaceRegular;
    private Typeface typefaceBold;
    private Typeface typefaceItalic;
    private Typeface typefaceFA5Solid;
    //Will allow changes to the ActionBar
    private Menu mMenu;
    /**
     * Nids of stations already reported as working by notify_station_is_right during this activity
     * instance. It lets each station send at most one "good" report per instance.
     */
    private ArrayList<Integer> goodStations;
    /**
     * Current search text passed to the adapter on every refresh. An empty string means the list
     * is not filtered.
     */
    private String search_station;
    /**
     * Loaded in onCreate only to decide between the empty-list alert and the loading dialog.
     */
    private List<Station> stations;
    private TaskStackBuilder stackBuilder;
    private BroadcastReceiver receiver;
    private BroadcastReceiver receiverStation;
    private ProgressDialog dialog_delay;
    /**
     * URL templates read from string resources. app_notices_url and station_detail_url get their
     * "app_id" token replaced in onCreate; station_detail_url also gets its "station_nid" token
     * replaced per request.
     */
    private String app_notices_url;
    private String song_name_url;
    private String station_detail_url;
    private boolean show_song_name;
    /**
     * Read from an integer resource and used as the divisor in playerException. Every
     * playback_attempts-th failure of the same station prompts the user to report it, so the value
     * must be non-zero.
     */
    private int playback_attempts;
    /**
     * Failed playback count per station nid for this activity instance. Key 0 collects failures
     * that happen while the service has no station.
     */
    private Map<Integer, Integer> offline_radios;
    /**
     * True after onCreate and between onResume and onPause. playerException uses it to decide
     * whether to show its report dialog here or forward it with a broadcast.
     */
    private boolean isResumed;
    /**
     * Titles for the pager tabs: index 0 is "all" and index 1 is "favorite". setCurrentItem(1) in
     * onCreate relies on this order.
     */
    private String[] tab_names;
    private String station_bad_url;
    private String station_good_url;
    private String app_id;
    private String static_app_name;
    private LinearLayout layout_ads;
    private FrameLayout nativeFrameLayout;
    private ProgressBar progressBarLoading;
    private TextView station_name;
    private TextView song_name;
    private ImageView play_station_image;
    private TextView song_image;
    private TextView search_lyrics_image;
    private TextView player_button;
    private TextView button_favorite_station;
    private RelativeLayout song_name_wrapper;
    private RelativeLayout player_buttons_wrapper;
    /**
     * These hold resource identifiers, not glyph text. setText(int) resolves each one to its
     * string when a button's icon changes.
     */
    private int icon_heart;
    private int icon_play;
    private int icon_stop;
    private int color_selected;
    private int color_not_selected;
    /**
     * The station last chosen from the list or loaded by updateStation. start_play plays it, and
     * the interstitial callbacks open it once the ad is gone.
     */
    private Station current_station;
    private Resources resources;
    private String packageName;
    private AudioPlayerService audioPlayerService;
    /**
     * Station being re-checked by refresh_station_info. It is a field because the Volley callback
     * reads it after that method has returned, so overlapping checks overwrite each other.
     */
    private Station station_aux;
    //Remote config
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Assigned in the one-second delayed runnable in onCreate, together with
     * mFirebaseRemoteConfig. Code that reaches remote_config_fetch_values before then throws, and
     * the receiver's catch absorbs it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Length of the interstitial window in seconds (default 3600). Read once in onCreate, so new
     * remote values apply only from the next launch.
     */
    private int interstitial_delay;
    /**
     * Maximum interstitials per window (default 1).
     */
    private int interstitial_by_time;
    private InterstitialAd interstitial;
    /**
     * Cycle: PENDING, then LOADING in load_interstitial, then READY when the ad arrives, then
     * SHOWING in display_interstitial, then back to PENDING on dismissal, show failure or shown. A
     * failed load also returns to PENDING so the next onResume can retry.
     */
    private EnumAdStatus interstitial_status;
    //Show song name thread
    private ThreadSongName thread_name;
    private AdView adView;
    /**
     * Set in the delayed setup runnable. It selects the "_test" native ad unit resource in
     * load_native_adv_ad and stays false until that runnable runs.
     */
    private boolean ads_is_test_device;
    //Firebase
    private FirebaseAnalytics mFirebaseAnalytics;
    //Firebase receiver of broadcast messages
    private BroadcastReceiver receiverRemoteConfig;
    //European Users Consent
    private ConsentForm consentForm;
    /**
     * Filled in onCreate before requestConsentInfoUpdate. loadGoogleConsentForm reads its status
     * to decide whether the form must be shown.
     */
    private ConsentInformation consentInformation;

    //Audio player service connection and intent
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Clearing the reference lets the null checks in onResume, onKeyDown and onStationPlay see
        // that the service is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayerService = null;
        }

        // Syncs the mini-player with whatever the service was already doing, for example when the
        // screen is reopened during playback. A playing service loads its station and shows the
        // started state; a preparing one shows the spinner. refresh_timer runs on every
        // connection, whatever the state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayerService = ((AudioPlayerService.PlayerBinder) service).getService();
            if (audioPlayerService.isPlaying()) {
                updateStation(audioPlayerService.getStation().getNid());
                playerStarted();
            }
            else if (audioPlayerService.isPreparing()) {
                playerLoading();
            }
            audioPlayerService.refresh_timer();
        }
    };
    private MyFirebaseMessagingService fbMessagingService;

    /**
     * The order here matters. DatabaseManager.init must run before any getInstance. setContentView
     * must come before every findViewById. The receivers are registered last, after all views and
     * fields they touch exist. Ads and Remote Config are deferred by one second, and the service
     * binding completes asynchronously later still.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        packageName = getPackageName();

        this.context = getApplicationContext();
        DatabaseManager.init(context);

        //Stations are loaded into the handler of the database selected favorites first.
        stations = DatabaseManager.getInstance(context).station_load_all();

        // With no stored stations, the "last_update" variable is cleared so the next sync
        // refetches everything, and a dialog offers a restart. Otherwise the loading dialog
        // appears, and it also starts ShowNoticesTask, so notices are fetched only when stations
        // exist.
        if (stations.size() < 1) {
            //We forced the update entry in the table to get new stations.
            DatabaseManager.getInstance(context).variable_set("last_update", "");
            show_alert_empty();
        }
        else {
            //It is showing "Loading" while we consult the ads.
            show_progress_dialog();
        }

        this.search_station = "";
        this.goodStations = new ArrayList<Integer>();

        /** Shows the activity in full screen */
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        //Set ListView layout.
        setContentView(resources.getIdentifier("activity_listview_stations", "layout", packageName));

        // Because the window no longer fits system windows, content would draw under the status
        // and navigation bars. The wrapper is therefore padded by the system-bar insets, and
        // CONSUMED stops its children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(resources.getIdentifier("listview_wrapper", "id", packageName)), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Misc.checkAndroidVersionAndDisableSSL();

        // One status from Misc is applied to all four Firebase consent types, so analytics and ad
        // storage are granted or denied together.
        FirebaseAnalytics.ConsentStatus consent = Misc.consent_status(this);
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, consent);
        mFirebaseAnalytics.setConsent(consentSettings);

        //Set ListView elements.
        player_buttons_wrapper = (RelativeLayout) findViewById(resources.getIdentifier("player_buttons_wrapper", "id", packageName));
        // Every view is looked up by resource name through getIdentifier. A missing name yields id
        // 0, so findViewById returns null and the first use of that view throws.
        song_name_wrapper = (RelativeLayout) findViewById(resources.getIdentifier("song_name_wrapper", "id", packageName));
        layout_ads = (LinearLayout) findViewById(resources.getIdentifier("layout_ads", "id", packageName));
        nativeFrameLayout = (FrameLayout) findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));
        progressBarLoading = (ProgressBar) findViewById(resources.getIdentifier("progressBarLoading", "id", packageName));
        station_name = (TextView) findViewById(resources.getIdentifier("play_station_name", "id", packageName));
        song_name = (TextView) findViewById(resources.getIdentifier("song_name", "id", packageName));
        // The cast requires the layout's play_station_image view to be an ImageButton, even though
        // the field is typed as ImageView.
        play_station_image = (ImageButton) findViewById(resources.getIdentifier("play_station_image", "id", packageName));
        song_image = (TextView) findViewById(resources.getIdentifier("song_image", "id", packageName));
        search_lyrics_image = (TextView) findViewById(resources.getIdentifier("song_image_search", "id", packageName));
        player_button = (TextView) findViewById(resources.getIdentifier("player_button", "id", packageName));
        button_favorite_station = (TextView) findViewById(resources.getIdentifier("favorite_station", "id", packageName));

        //Setting values
        show_song_name = resources.getBoolean(resources.getIdentifier("show_song_name", "bool", packageName));
        // getIdentifier returns 0 for a missing resource, and the typed getters then throw
        // Resources.NotFoundException, so each of these names must exist in the app's resources.
        playback_attempts = resources.getInteger(resources.getIdentifier("playback_attempts", "integer", packageName));
        song_name_url = resources.getString(resources.getIdentifier("song_name_url", "string", packageName));
        station_bad_url = resources.getString(resources.getIdentifier("station_bad_url", "string", packageName));
        station_good_url = resources.getString(resources.getIdentifier("station_good_url", "string", packageName));
        static_app_name = resources.getString(resources.getIdentifier("static_app_name", "string", packageName));
        app_id = resources.getString(resources.getIdentifier("app_id", "string", packageName));
        app_notices_url = resources.getString(resources.getIdentifier("notice_url", "string", packageName));
        station_detail_url = resources.getString(resources.getIdentifier("station_detail_url", "string", packageName));

        // Only identifiers are stored; the Font Awesome glyph strings are resolved later when
        // setText(int) is called with them.
        icon_heart = resources.getIdentifier("fa_icon_heart", "string", packageName);
        icon_play = resources.getIdentifier("fa_icon_play", "string", packageName);
        icon_stop = resources.getIdentifier("fa_icon_stop", "string", packageName);
        color_selected = resources.getColor(resources.getIdentifier("btnSelectedColor", "color", packageName));
        color_not_selected = resources.getColor(resources.getIdentifier("btnNotSelectedColor", "color", packageName));

        //Fonts
        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
        // Typefaces are created once here and shared by all views below; the FA5 face renders the
        // icon glyphs held by the text buttons.
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
        typefaceItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");
        typefaceFA5Solid = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");//FA5

        //Completing URL's
        app_notices_url = app_notices_url.replace("app_id", app_id);
        // Each URL template contains the literal token "app_id", which is replaced with the
        // configured app id. For example, ".../app_id/notices" becomes ".../<app id
        // value>/notices".
        station_detail_url = station_detail_url.replace("app_id", app_id);

        // Initializing
        tab_names = new String[]{resources.getString(resources.getIdentifier("all", "string", packageName)), resources.getString(resources.getIdentifier("favorite", "string", packageName))};

        // The adapter receives the tab titles and later filters its pages through refresh_data.
        adapter = new StationsViewPagerAdapter(getSupportFragmentManager(), tab_names);
        viewPager = (ViewPager) findViewById(resources.getIdentifier("pager", "id", packageName));
        viewPager.setAdapter(adapter);

        //Set data to widget.
        button_favorite_station.setText(this.icon_heart);
        // The button starts in the unselected color until updateStation applies the real favorite
        // flag of the loaded station.
        button_favorite_station.setTextColor(this.color_not_selected);

        //Set dynamic data.
        song_name.setTypeface(typefaceRegular);
        station_name.setTypeface(typefaceRegular);
        player_button.setTypeface(typefaceFA5Solid);
        button_favorite_station.setTypeface(typefaceFA5Solid);
        song_image.setTypeface(typefaceFA5Solid);
        search_lyrics_image.setTypeface(typefaceFA5Solid);

        // All seven clickable views share this activity as listener; onClick tells them apart by
        // resource id.
        play_station_image.setOnClickListener(this);
        station_name.setOnClickListener(this);
        player_button.setOnClickListener(this);
        button_favorite_station.setOnClickListener(this);
        song_name.setOnClickListener(this);
        song_image.setOnClickListener(this);
        search_lyrics_image.setOnClickListener(this);

        // The song row and the player bar stay hidden until the service reports loading or playing
        // through the connection or a broadcast.
        this.song_name_wrapper.setVisibility(View.GONE);
        this.player_buttons_wrapper.setVisibility(View.GONE);

        if (CheckOlder.getInstance().isOlder()) {
            /** Http connection will not use SSL (https) for URL's on older devices */
            this.app_notices_url = this.app_notices_url.replace("https://appserver.", "http://appservernossl.");
            this.station_detail_url = this.station_detail_url.replace("https://appserver.", "http://appservernossl.");
        }

        // Create the TaskStackBuilder with the parent stack of this activity.
        stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StationsActivity.class);

        /** Defined BroadcastReceiver */
        this.receiver = new BroadcastReceiver() {

            // Handles player state codes from the service on the "audio_player_service" action:
            // "1" loading, "2" started, "3" stopped, "4" exception and "5" reset, plus a
            // sleep-timer stop. Any other message, such as "update", falls through untouched
            // because receiverRemoteConfig handles it.
            @Override
            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra(BROADCAST_MESSAGE);

                switch (message) {

                    case "1":
                        playerLoading();
                        break;

                    case "2":
                        playerStarted();
                        break;

                    case "3":
                        playerStopped();
                        break;

                    // The sleep timer expired, so audio is stopped through the service before the
                    // UI switches to stopped and shows a toast.
                    case "player_stopped_by_sleep":
                        audioPlayerService.stopAudio(true);
                        playerStoppedBySleep();
                        break;

                    case "4":
                        playerException();
                        break;

                    case "5":
                        resetPlayer();
                        break;
                }
            }
        };

        // Commands from the other activities on the "station_activity" action. Every branch runs
        // inside a try, so a command that fails, for example because the service is not bound yet,
        // is dropped without effect.
        this.receiverStation = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra(BROADCAST_MESSAGE);
                String extra = intent.getStringExtra(BROADCAST_EXTRA);

                try {

                    switch (message) {

                        case "stop":
                            audioPlayerService.stopAudio(true);
                            playerStopped();
                            break;

                        case "play":
                            start_play();
                            break;
                        case "notify_bad":
                            volley_notify_station_not_work();
                            break;

                        case "notify_good":
                            notify_station_is_right();
                            break;

                        case "player_stopped":
                            playerStopped();
                            break;

                        case "player_started":
                            playerStarted();
                            break;

                        case "exception":
                            playerException();
                            break;

                        case "change_favorite":
                            change_favorite();
                            break;

                        case "sleep_settings":
                            // The extra carries the sleep time as text; a non-numeric value throws
                            // here and is absorbed by the catch.
                            int time = Integer.parseInt(extra);
                            audioPlayerService.sleep_timer_settings(time);
                            break;

                        // The extra names the activity now in front. The service stores it and
                        // rebuilds its notification for that screen.
                        case "alter_notification":
                            if (audioPlayerService != null) {
                                audioPlayerService.setCurrent_activity(extra);
                                audioPlayerService.rebuildNotification();
                            }
                            break;

                        case "exit":
                            exit();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        /** Defined BroadcastReceiver */
        this.receiverRemoteConfig = new BroadcastReceiver() {

            // Registered on the same "audio_player_service" action as receiver, so every service
            // broadcast reaches both. Only "update" triggers a Remote Config fetch.
            @Override
            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra(BROADCAST_MESSAGE);
                String extra = intent.getStringExtra(BROADCAST_EXTRA);

                try {

                    switch (message) {

                        case "update":
                            remote_config_fetch_values();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        //Interstitial ad
        this.interstitial = null;
        // The interstitial starts as PENDING so that the first onResume, right after onCreate, can
        // start loading one.
        this.interstitial_status = EnumAdStatus.PENDING;
        try {
            // These variables hold whatever remote_config_update_values stored. An empty or
            // non-numeric value makes parseInt throw, which restores the defaults of 3600 seconds
            // and 1 interstitial.
            this.interstitial_delay = Integer.parseInt(DatabaseManager.getInstance(context).variable_get("interstitial_frequency", "3600"));
        } catch (Exception e) {
            interstitial_delay = 3600;
        }
        try {
            this.interstitial_by_time = Integer.parseInt(DatabaseManager.getInstance(context).variable_get("interstitial_quantity", "1"));
        } catch (Exception e) {
            interstitial_by_time = 1;
        }

        /** After one second, Remote Config is set up and the banners are loaded. */
        new Handler().postDelayed(new Runnable() {

            // Runs on the main thread one second after onCreate. It initializes sharedPreferences
            // and Remote Config and reads the test-device flag, and only then loads the banner,
            // because load_native_adv_ad needs that flag.
            public void run() {

                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Get Remote Config instance.
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                // Remote Config fetches are throttled to at most one every 3600 seconds;
                // fetchAndActivate calls inside that interval use cached values.
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600).build();
                /**
                 * Set the Remote Config settings and the in-app default parameter values.
                 */
                mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                // Defaults come from an XML resource and apply until a fetch activates server
                // values.
                mFirebaseRemoteConfig.setDefaultsAsync(resources.getIdentifier("remote_config_defaults", "xml", packageName));

                ads_is_test_device = AdManager.getInstance().isATestDevice();

                load_ad();
            }
        }, 1000);

        // The favorites tab opens first whenever at least one favorite exists.
        if (DatabaseManager.getInstance(context).station_there_are_favorites()) {
            viewPager.setCurrentItem(1);
        }
        // The page listener is added after the initial page is chosen, so the setCurrentItem call
        // above does not trigger refresh_listview.
        viewPager.addOnPageChangeListener(this);

        /** Set up AudioPlayerService */
        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        // Binding through the application context ties the connection to the app rather than to
        // this activity. BIND_AUTO_CREATE starts the service if needed, and serviceConnection
        // receives it later on the main thread.
        getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

        isResumed = true;

        // Failure counts start empty for each activity instance.
        offline_radios = new HashMap<>();

        // The thread is only created here. start_thread always replaces it with a fresh instance
        // before starting, because a Java Thread can be started only once.
        if (show_song_name) {
            thread_name = new ThreadSongName();
        } else {
            thread_name = null;
        }

        try {

            // At this point the options menu usually does not exist, so mMenu is null and the
            // lookup throws. onCreateOptionsMenu repeats the call once the SearchView is
            // available.
            handleIntent(getIntent());

        } catch (Exception e) {
        }

        //First, the consent information must be updated.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        // The success callback may run before the menu is built; in that case consent_item stays
        // null and only the form load happens. If a form is available, it is loaded (and shown
        // only when consent is REQUIRED) and the consent menu item is made visible; otherwise the
        // item is hidden. Update errors are ignored.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    MenuItem consent_item = null;
                    try {
                        consent_item = mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName));
                    } catch (Exception e) {
                    }
                    if (consentInformation.isConsentFormAvailable()) {
                        loadGoogleConsentForm(false);
                        if (consent_item != null) {
                            consent_item.setVisible(true);
                        }
                    } else {
                        if (consent_item != null) {
                            consent_item.setVisible(false);
                        }
                    }
                },
                formError -> {
                    //Handle the error.
                });

        //Register BroadcastReceiver to receive event from our audio service
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver,
                new IntentFilter("audio_player_service"));

        //Register BroadcastReceiver to receive event from our other activities
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiverStation,
                new IntentFilter("station_activity"));

        //Register BroadcastReceiver to receive event from our audio service
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiverRemoteConfig,
                new IntentFilter("audio_player_service"));

    }

    /**
     * onStart and onStop add nothing to the default behavior.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Pausing the banner stops its refresh while the screen is hidden. Clearing isResumed makes
     * playerException forward its dialog instead of showing it on a hidden window.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.adView != null) this.adView.pause();
        //Inform the activity that is paused.
        isResumed = false;
    }

    /**
     * If the service is already bound, it is told that this screen is in front, and the player bar
     * is synced with a fresh notification. On the first launch the service is usually not bound
     * yet, and serviceConnection performs the sync instead. pre_load_interstitial then tries to
     * load an ad within the budget.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) this.adView.resume();
        if (audioPlayerService != null) {
            audioPlayerService.setCurrent_activity(BROADCAST_SENDER);
            //If the player is already on.
            if (audioPlayerService.isPreparing()) {
                playerLoading();
                this.audioPlayerService.rebuildNotification();
            } else if (audioPlayerService.isPlayerStarted()) {
                playerStarted();
                this.audioPlayerService.rebuildNotification();
            }
        }
        pre_load_interstitial();
        //Inform the activity that is visible.
        isResumed = true;
    }

    /**
     * Destroys the banner and unregisters all three local receivers, so broadcasts sent after this
     * point no longer reach the destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adView != null) this.adView.destroy();

        //Unregister LocalBroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiverStation);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiverRemoteConfig);
    }

    /**
     * The dialog cannot be cancelled by the user; ShowNoticesTask dismisses it in onPostExecute
     * after two to five seconds.
     */
    private void show_progress_dialog() {
        dialog_delay = ProgressDialog.show(StationsActivity.this, "",
                getString(resources.getIdentifier("loading", "string", packageName)));
        dialog_delay.setCancelable(false);
        new ShowNoticesTask().execute("");
    }

    /**
     * "Yes" closes this screen and starts SplashScreenActivity again. "No" calls exit, which kills
     * the whole process.
     */
    private void show_alert_empty() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StationsActivity.this);
        builder.setMessage(getString(resources.getIdentifier("stations_list_empty", "string", packageName)))
                .setCancelable(false).setPositiveButton(getString(resources.getIdentifier("yes", "string", packageName)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                Intent intent = new Intent(StationsActivity.this, SplashScreenActivity.class);
                                startActivity(intent);
                            }
                        }
                ).setNegativeButton(getString(resources.getIdentifier("no_and_exit", "string", packageName)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exit();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Up to "interstitial_by_time" interstitials can be shown every "interstitial_delay" seconds.
     */
    public void pre_load_interstitial() {

        // Loads an ad only when none is loading, ready or showing. Example with delay 3600 and
        // quantity 1: if the last show was at t=1000 and now is t=2000, 1000 does not exceed 3600,
        // and count 1 is not below 1, so nothing loads. At t=5000, 4000 exceeds 3600, so the count
        // is reset to 0 and a load starts. Unparseable stored values throw and skip loading.
        if (interstitial_status == EnumAdStatus.PENDING) {

            try {

                // Seconds since the epoch, the same unit that display_interstitial stores in
                // "last_interstitial".
                Long current_time = System.currentTimeMillis() / 1000;

                Long last_time_interstitial_was_shown
                        = Long.valueOf(DatabaseManager.getInstance(context).variable_get("last_interstitial", "0"));

                int interstitial_count = Integer.valueOf(DatabaseManager.getInstance(context).variable_get("interstitial_count", "0"));

                //If they have passed interstitial_frequency I can reset interstitial_count and load_interstitial.
                if (current_time - last_time_interstitial_was_shown > interstitial_delay) {

                    DatabaseManager.getInstance(context).variable_set("interstitial_count", "0");
                    load_interstitial();

                } else if (interstitial_count < interstitial_by_time) {
                    load_interstitial();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * The status becomes LOADING before the asynchronous call, so pre_load_interstitial does not
     * start a second load and ShowNoticesTask knows to wait. The callbacks later set READY with
     * the ad, or PENDING with no ad.
     */
    public void load_interstitial() {

        interstitial_status = EnumAdStatus.LOADING;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, getString(resources.getIdentifier("ad_unit_id_interstitial", "string", packageName)),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                        interstitial_status = EnumAdStatus.READY;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitial = null;
                        interstitial_status = EnumAdStatus.PENDING;
                    }
                });
    }

    /**
     * Returns true only when an ad was actually shown. The caller must then skip opening the
     * station, because the full-screen callback opens current_station once the ad is dismissed or
     * fails to show. The budget is consumed at show time. For example, a stored count of "0"
     * becomes "1", and with quantity 1 no further loads happen until the window has passed.
     */
    public boolean display_interstitial() {

        if (interstitial != null && interstitial_status == EnumAdStatus.READY) {

            //If the player is active, we have to turn it off.
            if (audioPlayerService != null) {
                // Playback is stopped so the stream does not play under the full-screen ad.
                if (audioPlayerService.isPlaying()) {
                    audioPlayerService.stopAudio();
                }
            }

            // A missing or unparseable count is treated as 0, so this show is recorded as the
            // first in the window.
            int interstitial_count = 0;
            try {
                interstitial_count = Integer.valueOf(DatabaseManager.getInstance(context).variable_get("interstitial_count", "0"));
            } catch (Exception e) {
            }

            interstitial_count++;

            DatabaseManager.getInstance(context).variable_set("interstitial_count", String.valueOf(interstitial_count));

            try {
                Long current_time = System.currentTimeMillis() / 1000;
                DatabaseManager.getInstance(context).variable_set("last_interstitial", String.valueOf(current_time));
            } catch (Exception e) {
            }

            interstitial.show(StationsActivity.this);
            interstitial_status = EnumAdStatus.SHOWING;

            // After the ad is shown, the reference is dropped so the same ad object is not shown
            // twice. Dismissal or a show failure returns to PENDING and continues to the chosen
            // station.
            interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitial_status = EnumAdStatus.PENDING;
                    open_station_activity(current_station, false);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitial = null;
                    interstitial_status = EnumAdStatus.PENDING;
                    open_station_activity(current_station, false);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitial = null;
                    interstitial_status = EnumAdStatus.PENDING;
                }
            });
            return true; //Interstitial has been shown.
        } else {
            return false; //Interstitial has NOT been shown.
        }

    }

    /**
     * Calculating the size of the banner. Appropriately adjust the width.
     */
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        // The pixel width is converted to dp for the adaptive banner. For example, 1080 px at
        // density 3.0 gives an adWidth of 360 dp, fitted to the current orientation.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return an adaptive banner with the calculated width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads the banner and puts it in the designated layout.
     */
    public void load_ad() {

        // Runs from the delayed setup and again on every configuration change, so the banner is
        // rebuilt at the new width. The old AdView is removed and destroyed before load_normal_ad
        // creates a replacement. Any exception ends the attempt with no ad shown.
        try {

            // Initialize the mobile Ads SDK.
            MobileAds.initialize(StationsActivity.this);

            //Hide the native advertising layout
            nativeFrameLayout.setVisibility(View.GONE);

            // Destroying any previous default AdView.
            if (adView != null) {
                adView.setVisibility(View.GONE);
                this.layout_ads.removeView(adView);
                adView.destroy();
            }

            //Trying First to show the Google normal ad.
            load_normal_ad(true);

        } catch (Exception e) {
        }
    }

    /**
     * The flag allows exactly one fallback. load_ad passes true, so a failed banner tries the
     * native ad with false, and a failed native ad then stops. Each load_ad call therefore makes
     * at most one banner request and one native request. The banner is added hidden and becomes
     * visible only in onAdLoaded.
     */
    public void load_normal_ad(boolean load_native_if_failed) {

        /** A global variable to contain the Standard Advertising */
        AdSize ad_size = this.getAdSize();
        adView = new AdView(this);
        adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
        adView.setAdSize(ad_size);
        /** Add to LinearLayout */
        layout_ads.addView(adView);
        adView.setVisibility(View.GONE);

        // Start loading the ad in the background.
        adView.loadAd(AdManager.getInstance().getAdRequest());

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // A loaded banner reveals its container and hides any native ad shown earlier.
                layout_ads.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                //Remove the native ad layout.
                nativeFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Fall back to the native ad.
                if (load_native_if_failed) {
                    load_native_adv_ad(false);
                }
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });
    }

    /**
     * The unit id resource is "admob_nat_adv" or, on test devices, "admob_nat_adv_test". A loaded
     * ad replaces whatever is in the native frame and hides the banner container, so only one ad
     * format is visible at a time.
     */
    public void load_native_adv_ad(boolean load_normal_ad_if_failed) {

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(resources.getIdentifier("admob_nat_adv" + (ads_is_test_device ? "_test" : ""), "string", packageName)));

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            // OnNativeAdLoadedListener implementation.
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

                String layout_file_name = "ad_unified";

                boolean ad_has_icon = true;

                // Ads with an icon use the "ad_unified_with_icon" layout; the rest use
                // "ad_unified", and populateUnifiedNativeAdView then tries the first main image in
                // place of the icon.
                if (unifiedNativeAd.getIcon() == null) {
                    ad_has_icon = false;
                    layout_file_name = "ad_unified";
                } else {
                    ad_has_icon = true;
                    layout_file_name = "ad_unified_with_icon";
                }
                // This local adView, a NativeAdView, shadows the banner field of the same name.
                // The banner field is left untouched here.
                NativeAdView adView = (NativeAdView) getLayoutInflater()
                        .inflate(resources.getIdentifier(layout_file_name, "layout", packageName), null);

                populateUnifiedNativeAdView(unifiedNativeAd, adView, ad_has_icon);

                layout_ads.setVisibility(View.GONE);
                nativeFrameLayout.removeAllViews();
                nativeFrameLayout.addView(adView);
                nativeFrameLayout.setVisibility(View.VISIBLE);

            }
        }).withAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if (load_normal_ad_if_failed) {
                    // Fall back to the normal banner.
                    load_normal_ad(false);
                }

            }
        })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd    the object containing the ad's assets
     * @param adView      the view to be populated
     * @param ad_has_icon if the ad has an icon.
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean ad_has_icon) {

        // Each asset sits in its own try, so a missing view id or a null asset hides only that
        // element. setNativeAd comes last, after every asset view is registered with the
        // NativeAdView.
        NativeAd.Image icon = null;

        try {

            // Without an icon, the first main image is used; an empty image list leaves icon null,
            // and the icon view is then hidden.
            if (ad_has_icon) {
                icon = nativeAd.getIcon();

            } else {

                List<NativeAd.Image> icons = nativeAd.getImages();

                if (icons.size() > 0) {
                    icon = icons.get(0);
                }
            }

        } catch (Exception e) {
        }

        // Set the icon view.
        try {
            adView.setIconView(adView.findViewById(resources.getIdentifier("ad_icon", "id", packageName)));

            if (icon == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            }

        } catch (Exception e) {
            adView.getIconView().setVisibility(View.GONE);
        }

        // Set the headline view.
        try {
            adView.setHeadlineView(adView.findViewById(resources.getIdentifier("ad_headline", "id", packageName)));
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        } catch (Exception e) {
            adView.getHeadlineView().setVisibility(View.GONE);
        }

        // Set the body view.
        try {
            adView.setBodyView(adView.findViewById(resources.getIdentifier("ad_body", "id", packageName)));
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        } catch (Exception e) {
            adView.getBodyView().setVisibility(View.GONE);
        }

        // Set the call-to-action button view.
        try {
            adView.setCallToActionView(adView.findViewById(resources.getIdentifier("ad_cta", "id", packageName)));
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        } catch (Exception e) {
            adView.getCallToActionView().setVisibility(View.GONE);
        }

        // Set the rating bar element.
        try {
            // The rating goes through toString and parseFloat. A null rating throws, and the bar
            // is then hidden.
            adView.setStarRatingView(adView.findViewById(resources.getIdentifier("ad_rating_bar", "id", packageName)));
            ((RatingBar) adView.getStarRatingView()).setRating(Float.parseFloat(nativeAd.getStarRating().toString()));
        } catch (Exception e) {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        // Set the price view.
        try {
            adView.setPriceView(adView.findViewById(resources.getIdentifier("ad_price", "id", packageName)));
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        } catch (Exception e) {
            adView.getPriceView().setVisibility(View.GONE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * setIntent keeps getIntent current, so the handleIntent call in onCreateOptionsMenu sees the
     * latest search.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents are handled. The query is placed in the SearchView without
        // being submitted. This needs mMenu, so a call made before the menu exists throws.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchView searchView = (SearchView) mMenu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
            searchView.setQuery(query, false);
        }
    }

    /**
     * Branches on resource ids looked up on every click. The station image and name open
     * StationActivity, with same_station true while audio plays. The player button toggles
     * playback. The favorite button toggles the favorite flag. The song name and its two icons
     * open BrowserActivity with the current song text.
     */
    @Override
    public void onClick(View v) {

        //Open the station activity and start the thread.
        if (v.getId() == resources.getIdentifier("play_station_image", "id", packageName) ||
                v.getId() == resources.getIdentifier("play_station_name", "id", packageName)) {

            // Assumes the service is bound; clicks that arrive before onServiceConnected throw
            // here.
            if (audioPlayerService.isPlaying()) {
                open_station_activity(current_station, true);
            } else {
                open_station_activity(current_station, false);
            }

            //Play or stop the current streaming.
        } else if (v.getId() == resources.getIdentifier("player_button", "id", packageName)) {
            if (audioPlayerService.isPlaying()) {
                audioPlayerService.stopAudio(true);
                playerStopped();
            } else if (!audioPlayerService.getStation().getStreaming().equals("")) {
                // Playback resumes only when the service's station has a non-empty stream URL. The
                // spinner and stop icon are shown before playAudio so the bar reacts at once; the
                // service's later broadcasts then confirm the state.
                this.play_station_image.setVisibility(View.GONE);
                progressBarLoading.setVisibility(View.VISIBLE);
                player_button.setText(icon_stop);
                audioPlayerService.playAudio();
            }

            // Change the current station's favorite status.
        } else if (v.getId() == resources.getIdentifier("favorite_station", "id", packageName)) {
            change_favorite();

            // Open BrowserActivity.
        } else if (v.getId() == resources.getIdentifier("song_name", "id", packageName) ||
                v.getId() == resources.getIdentifier("song_image", "id", packageName) ||
                v.getId() == resources.getIdentifier("song_image_search", "id", packageName)) {

            if (song_name != null) {
                if (song_name.getText() != null) {
                    if (song_name.getText().toString() != null) {
                        // Whitespace-only song text trims to "" and opens nothing.
                        String lyric = song_name.getText().toString().trim();
                        if (!lyric.equals("")) {
                            // The service is told the browser screen is in front before it starts,
                            // so its notification is rebuilt for that screen.
                            audioPlayerService.setCurrent_activity("song_name_activity");
                            audioPlayerService.rebuildNotification();
                            Intent intentUpdate = new Intent(this, BrowserActivity.class);
                            intentUpdate.putExtra("song_name", lyric);
                            startActivity(intentUpdate);
                        }
                    }
                }
            }
        }

    }

    /**
     * A long press of the call key is consumed. onKeyUp below also consumes the matching tracked,
     * non-cancelled release, so the key has no default action on this screen.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL && event.isTracking() && !event.isCanceled()) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never simply finishes this screen. With no service, the app exits. During playback
        // the task moves to the background so audio continues. While preparing, a dialog offers to
        // minimize or exit. In every other state the process exits. Returning true suppresses the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (audioPlayerService == null) {
                exit();
            }
            //If the player is on.
            else if (audioPlayerService.isPlayerStarted()) {

                try {
                    /**Hide the app and not kill it (finish).*/
                    moveTaskToBack(true);
                } catch (Exception e) {
                }

                //If the player is preparing.
            } else if (audioPlayerService.isPreparing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(StationsActivity.this);
                builder.setMessage(getString(resources.getIdentifier("player_is_preparing", "string", packageName)))
                        .setCancelable(false).setPositiveButton(getString(resources.getIdentifier("minimize_and_wait", "string", packageName)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            moveTaskToBack(true);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        ).setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exit();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                //In other cases the application will close.
            } else {
                exit();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Android calls this only for configuration changes that the activity declares as handled
     * itself; the banner is then reloaded so its size matches the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        load_ad();
    }

    /**
     * Shows an app notice in an alert, with a button that opens its link.
     */
    public void show_notice(Notice notice) {

        // Each notice gets its own dialog, so several notices produce stacked dialogs. "See more"
        // opens the notice link with ACTION_VIEW; the other button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(StationsActivity.this);
        builder.setMessage(notice.getNotice()).setCancelable(false)
                .setPositiveButton(getString(resources.getIdentifier("see_more", "string", packageName)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.getLink()));
                                startActivity(i);
                            }
                        }
                ).setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the current date and the device details for error tracking.
     */
    public String android_log_details() {

        // Used as the item name of analytics error events. The date uses a day-month-year, 24-hour
        // pattern. If anything throws, an empty string is returned.
        String return_string = "", date_now = "";

        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            date_now = dateFormat.format(new Date());

            return_string = "\nDATE: " + date_now + "."
                    + "\nMODEL: " + Build.MODEL + "."
                    + "\nDEVICE: " + Build.DEVICE + "."
                    + "\nBRAND: " + Build.BRAND + "."
                    + "\nDISPLAY: " + Build.DISPLAY + "."
                    + "\nBOARD: " + Build.BOARD + "."
                    + "\nHOST: " + Build.HOST + "."
                    + "\nMANUFACTURER: " + Build.MANUFACTURER + "."
                    + "\nPRODUCT: " + Build.PRODUCT + ".";

        } catch (Exception e) {
        }

        return return_string;
    }

    /**
     * Open the station activity. If there is a valid station,
     * it is assigned to the current_station variable.
     */
    public void open_station_activity(Station station, boolean same_station) {

        // A null station is logged to Firebase Analytics with device details and nothing opens.
        // Otherwise StationActivity receives the nid and the same_station flag.
        if (station == null) {
            //Google Analytics tracking
            ga_track_action("main screen", "error", "open_station_activity",
                    "Station is null. ", android_log_details(), 0);
            return; //We will not advance
        } else {

            Intent intentUpdate = new Intent(this, StationActivity.class);
            intentUpdate.putExtra("station_nid", station.getNid());
            intentUpdate.putExtra("same_station", same_station);
            startActivity(intentUpdate);

            //When the activity is opened for the station already playing,
            // the song name is refreshed.
            if (same_station && show_song_name) {
                // When the screen is reopened for the station already playing, the song name is
                // fetched at once instead of waiting up to a minute for the polling thread.
                volley_update_song_name();
            }
        }
    }

    /**
     * Reloads the service's station from the database so the latest stored flag is toggled. "Y"
     * becomes "N" and any other value becomes "Y". The result is saved, handed back to the service
     * and shown in the list. Any exception, such as an unbound service or a missing station,
     * leaves everything unchanged. The local current_station shadows the field.
     */
    public void change_favorite() {

        try {

            Station current_station = DatabaseManager.getInstance(context)
                    .station_load(audioPlayerService.getStation().getNid());

            if (current_station.getFavorite().equals("Y")) {
                current_station.setFavorite("N");
                button_favorite_station.setTextColor(this.color_not_selected);
            } else {
                current_station.setFavorite("Y");
                button_favorite_station.setTextColor(this.color_selected);
            }

            //We updated the favorite entry in the database.
            DatabaseManager.getInstance(context).station_save(current_station);
            //We have changed the current station.
            audioPlayerService.setStation(current_station);

            //Refresh the list so the favorite tab shows the change.
            refresh_listview();

        } catch (Exception e) {
        }
    }

    /**
     * Called by the pager adapter when a row is tapped. Tapping the station that is already
     * playing opens it directly, with same_station true and no ad. Any other station becomes
     * current_station and may first trigger an interstitial. Playback does not start here; it
     * starts when a "play" command reaches receiverStation, which calls start_play.
     */
    @Override
    public void onStationPlay(Station station) {

        // Taps made before the service is bound, or with no station, are ignored.
        if (audioPlayerService == null) {
            return;
        }

        if (station == null) {
            return;
        }

        //Always load the station, may have changed.
        Station new_station = DatabaseManager.getInstance(context).station_load(station.getNid());
        //If we touch the same station of the streaming,
        // advance to the activity of the station.
        if (audioPlayerService.getStation() != null) {
            // Stations are compared by nid, because the row object and the service's station can
            // be different instances of the same station.
            if (audioPlayerService.getStation().getNid() == new_station.getNid()
                    && audioPlayerService.isPlaying()) {
                //We set the station since it may have been updated.
                audioPlayerService.setStation(new_station);
                //Open Station Activity
                open_station_activity(new_station, true);
                return;
            }
        }

        this.current_station = new_station;
        // When display_interstitial returns true, the ad callback opens current_station later, so
        // opening it here too would open it twice.
        if (!display_interstitial()) {
            open_station_activity(new_station, false);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Switching tabs refreshes the newly selected page with the current search text.
     */
    @Override
    public void onPageSelected(int position) {
        refresh_listview();
    }

    /**
     * Plays current_station, shows the loading state and reloads the station, which also records a
     * playback. The play is then logged to analytics with the station's nid and name.
     */
    public void start_play() {

        this.audioPlayerService.playAudio(this.current_station);
        playerLoading();
        updateStation(current_station.getNid());

        //Adding the statistics to Google Analytics of the stations I listen to.
        add_station_tracking(current_station.getNid(), current_station.getName());

    }

    public void add_station_tracking(int station_id, String station_name) {

        //Google Analytics tracking
        ga_track_action("main screen", "ui_action", "button_press", "Playing", station_name, station_id);
    }

    /**
     * Logs a SELECT_CONTENT event. ITEM_ID joins the id and the name; for example, 42 and "Radio
     * One" give "42 (Radio One)".
     */
    public void ga_track_action(String location, String item_category, String origin, String content_type,
                                String item_name, int station_id) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LOCATION, location);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item_category);
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, origin);
        //We'll set the station id it's name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(station_id) + " (" + item_name + ")");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Every call records one playback on the stored station and saves it. The artwork comes from
     * the Base64 image column when present and is otherwise loaded lazily as WEBP. A missing
     * station leaves the bar unchanged.
     */
    public void updateStation(int stationNumber) {

        Station station = DatabaseManager.getInstance(this.context).station_load(stationNumber);

        if (station != null) {

            this.current_station = station;

            try {
                if (!station.getImagen().equals("")) {
                    byte[] imageAsBytes = Base64.decode(station.getImagen(), Base64.DEFAULT);
                    this.play_station_image.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                    this.play_station_image.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), this.play_station_image, Bitmap.CompressFormat.WEBP);
                }
            } catch (Exception e) {
            }

            station.add_playback();
            DatabaseManager.getInstance(context).station_save(station);

            this.station_name.setText(station.getName());
            if (station.getFavorite().equals("Y"))
                this.button_favorite_station.setTextColor(this.color_selected);
            else this.button_favorite_station.setTextColor(this.color_not_selected);
        }
    }

    /**
     * Loading state: the song text is cleared and its row hidden, the bar becomes visible, and the
     * spinner replaces the station image with the stop icon shown.
     */
    public void playerLoading() {
        this.song_name.setText("");
        this.player_buttons_wrapper.setVisibility(View.VISIBLE);
        this.song_name_wrapper.setVisibility(View.GONE);
        this.play_station_image.setVisibility(View.GONE);
        this.progressBarLoading.setVisibility(View.VISIBLE);
        this.player_button.setText(icon_stop);
    }

    /**
     * Started state: shows the bar with the image and stop icon, reloads the service's station,
     * reports it as working once per instance and restarts song polling.
     */
    public void playerStarted() {

        this.player_buttons_wrapper.setVisibility(View.VISIBLE);
        this.progressBarLoading.setVisibility(View.GONE);
        this.play_station_image.setVisibility(View.VISIBLE);
        this.player_button.setText(this.icon_stop);
        updateStation(audioPlayerService.getStation().getNid());
        notify_station_is_right();

        //Launch the thread
        start_thread();
    }

    /**
     * Stopped state: shows the play icon and the image again and stops song polling. The player
     * bar itself stays visible so playback can restart.
     */
    public void playerStopped() {
        this.song_name_wrapper.setVisibility(View.GONE);
        this.progressBarLoading.setVisibility(View.GONE);
        this.play_station_image.setVisibility(View.VISIBLE);
        this.player_button.setText(this.icon_play);
        this.player_button.setClickable(true);
        //Stop the thread
        stop_thread();
    }

    /**
     * Same UI as playerStopped, plus a long toast explaining that the sleep timer stopped
     * playback.
     */
    public void playerStoppedBySleep() {
        playerStopped();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("player_stopped_by_sleep", "string", packageName)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * After a playback error, the UI is reset and the station's publication status is re-checked.
     * Then the failure count rises. With playback_attempts 3, failures 1 and 2 show a short toast,
     * failure 3 asks the user to report the station, failures 4 and 5 show toasts, and failure 6
     * asks again. Any exception silently stops this sequence.
     */
    public void playerException() {

        try {

            playerStopped();
            // Unlike a normal stop, the whole player bar is hidden after an error.
            this.player_buttons_wrapper.setVisibility(View.GONE);
            this.song_name_wrapper.setVisibility(View.GONE);

            int current_station_nid = 0;
            if (audioPlayerService != null) {
                if (audioPlayerService.getStation() != null) {
                    current_station_nid = audioPlayerService.getStation().getNid();
                }
            }

            refresh_station_info(current_station_nid, audioPlayerService.getStation());

            //We get the count of failed playbacks for this station if it already has an entry.
            int count = 1; //First offline station.
            // Count for this station so far, starting at 1 for its first failure.
            if (offline_radios.containsKey(current_station_nid)) {
                count += offline_radios.get(current_station_nid);
            }
            //We update the count of failed playbacks for this station.
            offline_radios.put(current_station_nid, count);

            //Ask the user if it should be notified is known to some error.
            if (count % playback_attempts == 0) {

                // On a hidden screen the dialog cannot be shown, so "exception_show_dialog" is
                // broadcast to the station screens instead.
                if (isResumed) {
                    //Show AlertDialog and ask to notify station is not working.
                    AlertDialog.Builder builder = new AlertDialog.Builder(StationsActivity.this);
                    builder.setMessage(getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName)))
                            .setCancelable(false).setPositiveButton(getString(resources.getIdentifier("notify", "string", packageName)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            volley_notify_station_not_work();
                                        }
                                    }
                            ).setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {

                    sendMessageToActivity("exception_show_dialog", "");
                }

            }
            // Show Toast with simple message "Station could not be played".
            else {
                Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("could_not_be_reproduced", "string", packageName)), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Resolves the station in three steps: by station_nid from the database, then by the nid of
     * the passed station, then the passed object itself. The parameter station_aux shadows the
     * field, and this.station_aux is the field. If more than 300 seconds have passed since the
     * last check, the server is asked; otherwise the station is marked unpublished once without a
     * request. Example: last_check 1000 and now 1250 marks it directly, while now 1400 sends a
     * request.
     */
    public void refresh_station_info(int station_nid, Station station_aux) {

        // Seconds since the epoch, cast to int to match the stored last_check.
        int newtime = (int) (System.currentTimeMillis() / 1000);
        String stations_detail_url = "";
        // If not, try to load it by id. If not, and than is running,
        // keep the station that is running.
        this.station_aux = DatabaseManager.getInstance(this.context)
                .station_load(station_nid);
        if (this.station_aux == null) {
            this.station_aux = DatabaseManager.getInstance(this.context)
                    .station_load(station_aux.getNid());
        }
        if (this.station_aux == null) {
            this.station_aux = station_aux;
        }
        // Time of the last server check, stored in seconds, so it is comparable with newtime.
        int last_check = this.station_aux.getLast_check();

        // Complete the url.
        stations_detail_url = station_detail_url
                .replace("station_nid", String.valueOf(station_nid));

        // If more than 5 minutes have passed since the last check,
        // ask by http.
        if (newtime - last_check > 300) {

            // The "station_nid" token in the template was replaced with the nid above; with no
            // known station that value is 0.
            ServiceHandler serviceHandler = new ServiceHandler();
            serviceHandler.addHeader("Content-Type",
                    "Application/json");
            // No parameters passed.
            Map<String, Object> params = new ArrayMap<>();
            int method = Request.Method.GET;

            // Only the entry whose nid matches the checked station is applied, and the loop
            // returns after it. Errors are ignored, which leaves last_check unchanged so the next
            // failure asks the server again.
            serviceHandler.objectRequest(stations_detail_url, method, params,
                    Stations.class, new Response.Listener<Stations>() {
                        @Override
                        public void onResponse(Stations response) {

                            if (response != null) {
                                if (response.getStations() != null) {
                                    if (response.getStations().length > 0) {
                                        for (Station server_station : response.getStations()) {
                                            try {

                                                if (StationsActivity.this.station_aux != null && server_station != null) {
                                                    if (StationsActivity.this.station_aux.getNid() == server_station.getNid()) {

                                                        // Update the state. 0: posted, 1: unpublished.
                                                        // If you received 0, it will leave the state in 0 (published).
                                                        // Otherwise the station is marked as unpublished once.
                                                        if (server_station.getStatus() == 0) {

                                                            StationsActivity.this.station_aux.setStatus(0);

                                                        } else {
                                                            StationsActivity.this.station_aux.setUnpublish_once(1);
                                                        }

                                                        // We update the time of the last consultation.
                                                        StationsActivity.this.station_aux.setLast_check(newtime);

                                                        // We persist it.
                                                        DatabaseManager.getInstance(context).station_save(StationsActivity.this.station_aux);

                                                        //We finish the processing.
                                                        refresh_listview();
                                                        return;
                                                    }
                                                }

                                            } catch (Exception e) {
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
        }
        // If it is not necessary to ask, we consider that it could not.
        else {
            // Within the 300-second window, the failure itself counts as evidence; the flag is
            // saved and the list refreshed so the change is visible.
            this.station_aux.setUnpublish_once(1);
            DatabaseManager.getInstance(context).station_save(this.station_aux);
            refresh_listview();
        }
    }

    /**
     * The service restarted its player, so the bar returns to loading and a toast informs the
     * user.
     */
    public void resetPlayer() {
        playerLoading();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("reset_player", "string", packageName)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when song names are disabled. An older live thread gets its flag cleared; it
     * exits when its current sleep ends, without sending another request. The new thread requests
     * the song name immediately and then once a minute.
     */
    public void start_thread() {

        if (!show_song_name) return;

        //If we already have a running thread, we will have to stop it before creating a new one.
        if (thread_name != null) {
            if (thread_name.isAlive()) {
                thread_name.stop_thread();
            }
        }

        thread_name = null;
        thread_name = new ThreadSongName();
        thread_name.start();
    }

    /**
     * Clears the flag only, without interrupting, then hides the song row so a stale name is not
     * left on screen.
     */
    public void stop_thread() {
        if (thread_name != null) {
            thread_name.stop_thread();
        }
        this.song_name_wrapper.setVisibility(View.GONE);
        thread_name = null;
    }

    /**
     * Stores the menu for the consent item and for handleIntent, then wires the SearchView. The
     * submit button is off because the list filters on every keystroke in onQueryTextChange. A
     * search that started this screen reaches it only here. Returning true always shows the menu,
     * even if setup threw.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            mMenu = menu;

            // Inflate the menu
            getMenuInflater().inflate(resources.getIdentifier("main", "menu", packageName), menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

            // A search that started this screen reaches it only now that the menu exists.
            handleIntent(getIntent());

        } catch (Exception e) {
        }

        return true;
    }

    /**
     * The search item returns true because its action view handles input. Ids that match no branch
     * return false to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == resources.getIdentifier("action_exit", "id", packageName)) {

            exit();
            return true;

        } else if (item.getItemId() == resources.getIdentifier("action_sleep_timer", "id", packageName)) {

            final Intent intent = new Intent(this, SleepTimerActivity.class);
            startActivity(intent);
            return true;

        } else if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {

            loadGoogleConsentForm(true);
            return true;

        } else if (item.getItemId() == resources.getIdentifier("action_privacy_policy", "id", packageName)) {

            String privacy_url = resources.getString(resources.getIdentifier("privacy_policy_url", "string", packageName));
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url));
            startActivity(intent);
            return true;

        } else if (item.getItemId() == resources.getIdentifier("menu_search", "id", packageName)) {

            return true;

        } else return false;
    }

    /**
     * A null search string is normalized to "" before the adapter refreshes the current page. The
     * station play listener is registered again after every refresh.
     */
    private void refresh_listview() {

        if (this.search_station == null || this.search_station.equals(null)) {
            this.search_station = "";
        }
        //The pager implements certain logic to know which fragment to update.
        this.adapter.refresh_data(viewPager.getCurrentItem(), search_station);

        set_listview_listener();
    }

    /**
     * Filters live on each change of the query text.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        this.search_station = newText;
        refresh_listview();
        return true;
    }

    /**
     * Closing the search clears the filter. Returning false lets the SearchView collapse as usual.
     */
    @Override
    public boolean onClose() {
        this.search_station = "";
        refresh_listview();
        return false;
    }

    /**
     * Returning false leaves submission to the SearchView's default behavior; filtering has
     * already happened during typing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * This method allows us to activate FCM messages.
     */
    public void runtimeEnableAutoInit() {
        // Lets Firebase Messaging create its token and receive messages from now on.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * The currently active values are stored first, then the CONFIG_STALE preference is cleared,
     * and fetchAndActivate stores them again when it succeeds. Only interstitial settings read in
     * onCreate depend on them, so changes take effect from the next launch.
     */
    private void remote_config_fetch_values() {

        // Enable FCM auto initialization.
        runtimeEnableAutoInit();

        // The values received from Remote Config are saved in the database.
        this.remote_config_update_values();

        if (sharedPreferences.getBoolean("CONFIG_STALE", false)) {
            sharedPreferences.edit().putBoolean("CONFIG_STALE", false).apply();
        }

        /** fetchAndActivate() is used for getting the latest values in your app and displaying them immediately.
         * fetchAndActivate() combines fetch and activateFetched into one call. */
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            remote_config_update_values();
                        }
                    }
                });
    }

    /**
     * Each key that cannot be read is stored as an empty string. The interstitial parsers in
     * onCreate turn such values into their defaults.
     */
    private void remote_config_update_values() {

        String interstitial_frequency = "";
        String interstitial_quantity = "";
        String domain_to_use = "";

        try {
            interstitial_frequency = mFirebaseRemoteConfig.getString("interstitial_frequency");
        } catch (Exception e) {
        }
        try {
            interstitial_quantity = mFirebaseRemoteConfig.getString("interstitial_quantity");
        } catch (Exception e) {
        }
        try {
            domain_to_use = mFirebaseRemoteConfig.getString("domain_to_use");
        } catch (Exception e) {
        }

        DatabaseManager.getInstance(context).variable_set("interstitial_frequency", interstitial_frequency.trim());
        DatabaseManager.getInstance(context).variable_set("interstitial_quantity", interstitial_quantity.trim());
        DatabaseManager.getInstance(context).variable_set("domain_to_use", domain_to_use.trim());
    }

    /**
     * The action is BROADCAST_SENDER ("stations_activity"), and the message and extra use the same
     * keys that this activity's own receivers read.
     */
    private void sendMessageToActivity(String message, String extra) {

        //Gather the information to send it to StationActivity if it is open.
        Intent intent = new Intent(BROADCAST_SENDER);

        intent.putExtra(BROADCAST_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA, extra);

        //The broadcast is done for both the summary and detail station activities.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stops the service directly, broadcasts "close_activity" to the other screens, then kills the
     * process after 250 ms so those screens can receive the broadcast first.
     */
    public void exit() {

        if (audioPlayerService != null) {
            audioPlayerService.onDestroy();
        }

        //Warn other activities that we will close the program.
        sendMessageToActivity("close_activity", "");

        //We will wait for the stop to take over to exit.
        new Handler().postDelayed(new Runnable() {

            // Using handler with postDelayed called runnable run method
            @Override
            public void run() {

                /**To kill it forever.**/
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);

            }
        }, 250);
    }

    /**
     * Registers this activity with the adapter; it is called after the first display and after
     * every refresh_listview.
     */
    public void set_listview_listener() {
        this.adapter.setOnStationPlay(this);
    }

    /**
     * Fetches the app's notices with a GET request and shows one dialog for each. Errors and empty
     * lists show nothing. It runs once per onCreate, from ShowNoticesTask.
     */
    public void volley_get_app_notices() {

        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        // No parameters passed.
        Map<String, Object> params = new ArrayMap<>();
        int method = Request.Method.GET;

        serviceHandler.objectRequest(app_notices_url, method, params,
                Notices.class, new Response.Listener<Notices>() {
                    @Override
                    public void onResponse(Notices response) {

                        if (response != null) {
                            if (response.getNotices() != null) {
                                if (response.getNotices().length > 0) {
                                    for (Notice notice : response.getNotices()) {
                                        show_notice(notice);
                                    }
                                }
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

    }

    /**
     * Sends the playing station's nid as "id"; if the service or station is missing, the request
     * goes out without it. A non-empty name updates the row, is forwarded to the station screens
     * as "set_song_name" and shows the row, while an empty answer or an error hides it.
     */
    public void volley_update_song_name() {
        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<>();
        try {
            params.put("id", audioPlayerService.getStation().getNid());
        } catch (Exception e) {

        }
        int method = Request.Method.GET;

        serviceHandler.objectRequest(song_name_url, method, params,
                SongName.class, new Response.Listener<SongName>() {
                    @Override
                    public void onResponse(SongName response) {

                        if (response != null && !response.getName().equals("")) {
                            song_name.setText(response.getName());
                            sendMessageToActivity("set_song_name", response.getName());
                            song_name_wrapper.setVisibility(View.VISIBLE);
                        } else {
                            song_name_wrapper.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        song_name_wrapper.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Reports the service's station as broken, with its nid and its URL-encoded name, stream URL
     * and app name. A toast confirms success; errors are ignored. If reading the station throws,
     * the request is sent with whatever parameters were added before the exception.
     */
    public void volley_notify_station_not_work() {
        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<>();
        try {
            params.put("nid", audioPlayerService.getStation().getNid());
            params.put("name", URLEncoder.encode(audioPlayerService.getStation().getName(), "UTF-8"));
            params.put("url", URLEncoder.encode(audioPlayerService.getStation().getStreaming(), "UTF-8"));
            params.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
        } catch (Exception e) {
        }
        int method = Request.Method.GET;

        serviceHandler.objectRequest(station_bad_url, method, params,
                Object.class, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        Toast.makeText(getApplicationContext(),
                                getString(resources.getIdentifier("notify_sent", "string", packageName)), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Reports a working station once per activity instance. The nid is recorded before the request
     * is sent, so a failed request is not retried during this instance.
     */
    public void notify_station_is_right() {
        //Get the nid of the station.
        int nid = audioPlayerService.getStation().getNid();
        // Verify if the station is in the list of correct stations.
        if (goodStations.contains(nid)) {
            return;
        }
        // If not, add it to the list.
        goodStations.add(nid);
        // Notify the server that the station is correct.
        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<>();
        try {
            params.put("nid", audioPlayerService.getStation().getNid());
            params.put("name", URLEncoder.encode(audioPlayerService.getStation().getName(), "UTF-8"));
            params.put("url", URLEncoder.encode(audioPlayerService.getStation().getStreaming(), "UTF-8"));
            params.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
        } catch (Exception e) {
        }
        int method = Request.Method.GET;

        // The response is ignored; only the server-side report matters.
        serviceHandler.objectRequest(station_good_url, method, params,
                Object.class, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        //Do nothing.
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Waits for the interstitial to load, then dismisses the loading dialog
     * and shows the app notices.
     */
    private class ShowNoticesTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Sleeps 2 seconds, then, if an interstitial is still loading, checks it up to three more
         * times at one-second intervals. The total wait is 2 to 5 seconds. For example, an ad
         * ready at 3.5 s ends the wait at the check at 4 s. The status and ad fields are read from
         * this background thread.
         */
        @Override
        protected Boolean doInBackground(String... urls) {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            //If the ad is being loaded, we will wait up to 3 seconds more.
            if (interstitial_status == EnumAdStatus.LOADING) {

                //We wait up to three times for one second and check it.
                for (int i = 0; i < 3; i++) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    try {
                        //Waiting is over if it exists and is ready.
                        if (interstitial != null && interstitial_status == EnumAdStatus.READY) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the main thread: it dismisses the loading dialog, requests the notices and
         * registers the station play listener.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            try {

                // Dismiss the loading dialog if it is showing.
                if (dialog_delay != null && dialog_delay.isShowing()) {
                    dialog_delay.dismiss();
                }

                //Load the latest news from our servers.
                volley_get_app_notices();

            } catch (Exception e) {
            }

            // Set to null so later code does not find this dialog again.
            dialog_delay = null;

            //Set listener after the list has been displayed on screen.
            set_listview_listener();
        }
    }

    /**
     * This thread refreshes the song name every minute.
     */
    public class ThreadSongName extends Thread {

        // Set from the main thread and read by the loop.
        private volatile boolean execute = true;

        /**
         * Only clears the flag; the loop ends when it next checks it, after the current sleep
         * finishes.
         */
        public void stop_thread() {
            this.execute = false;
        }

        /**
         * Each pass posts the request to the UI thread, because the response handlers update
         * views, and then sleeps 60 seconds. An interruption is printed, and the loop goes on
         * while the flag is set.
         */
        public void run() {

            while (this.execute) {

                try {

                    runOnUiThread(new Runnable() {

                        public void run() {
                            volley_update_song_name();
                        }
                    });

                    // thread sleeps for 1 minute (60000 millisecond)
                    sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This thread also refreshes the song name every minute.
     */
    public class ThreadGetImages extends Thread {

        /**
         * Loop condition cleared by stop_thread; the loop exits on its next check, after the
         * current 60-second sleep ends.
         */
        private boolean execute = true;

        public void stop_thread() {
            this.execute = false;
        }

        public void run() {

            while (this.execute) {

                try {

                    runOnUiThread(new Runnable() {

                        public void run() {
                            volley_update_song_name();
                        }
                    });

                    // thread sleeps for 1 minute (60000 millisecond)
                    sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the consent form each time. It is shown when the caller asks, as from the menu, or
     * when consent is still REQUIRED. After the user closes it, the form is loaded again for later
     * use, and it reappears at once if the status is still REQUIRED. Load errors are ignored.
     */
    public void loadGoogleConsentForm(boolean show_immediatly) {

        // Loads the GDPR consent form. It is shown when requested
        // or when consent is required but not obtained yet.
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    // The latest loaded form is kept in the field, replacing any earlier one.
                    this.consentForm = consentForm;
                    if (show_immediatly || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(
                                this,
                                formErr -> {
                                    //Form has been dismissed by the user, load it again.
                                    loadGoogleConsentForm(false);
                                });
                    }
                },
                (FormError loadError) -> {
                    //Handle the error.
                });

    }

}
