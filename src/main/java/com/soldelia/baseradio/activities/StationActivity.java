/*
 * Shows one radio station's details and playback controls, and talks to the rest of the app only
 * through local broadcasts. onCreate binds views by resource name, sets Firebase consent, requests
 * the consent status and registers two receivers: one for player codes on "audio_player_service"
 * and one for screen messages on "stations_activity". 500 ms later init loads the station named by
 * the intent's "station_nid" from DatabaseManager, fills both the main layout and the details
 * popup, sends "play" unless the station is already playing, and loads a banner ad. Every outgoing
 * message uses the "station_activity" action, which neither receiver listens for, so the activity
 * never receives its own messages.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.Misc;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Every tappable view uses this class as its click listener. onClick tells the views apart by
 * comparing the view id with ids looked up by name through getIdentifier on each tap.
 */
public class StationActivity extends AppCompatActivity implements View.OnClickListener {

    //images
    private ImageView				img_radio_logo;
    /**
     * Second logo inside popupView. The views ending in 2 belong to the separately inflated popup,
     * not the activity layout, so each update writes both copies.
     */
    private ImageView				img_radio_logo2;

    //texts
    private TextView				txt_radio_name;
    private TextView				txt_song_name;
    private TextView				txt_radio_name2;
    /**
     * TextView drawn with the Font Awesome solid typeface. Its text switches between the icon_play
     * and icon_stop glyphs, and that glyph tells the user what the next tap will do.
     */
    private TextView				btn_action;
    private TextView				txt_song_name2;
    private TextView				icon_song_name2;
    /**
     * Always shows the icon_heart glyph. set_favorite_image shows the favorite state by switching
     * between the solid (filled) and regular (outline) Font Awesome typefaces, not by changing the
     * text.
     */
    private TextView				btn_favorite;
    private TextView				txt_long_description;
    private TextView				txt_frequency;
    private TextView				txt_website;
    private TextView				txt_facebook;
    private TextView				icon_frequency;
    private TextView				btn_website;
    private TextView				btn_facebook;

    //buttons
    private Button					btn_close;
    //layouts
    private LinearLayout			layout_frequency;
    private LinearLayout			layout_website;
    private LinearLayout			layout_facebook;

    //progress bars
    private ProgressBar             pb_loading;

    //animations
    private Animation				animation_slide_open;
    private Animation				animation_slide_close;

    private RelativeLayout top_bar;

    //Create a Font-Awesome Icon
    private int						icon_play;
    private int						icon_stop;
    private int						icon_heart;

    private Context 	  			context;

    //popup window
    private View popupView;

    // general
    private Resources				resources;
    private String 					packageName;
    /**
     * Decides what a tap on btn_action sends: "stop" when true, "play" when false.
     */
    private boolean 				is_playing;
    /**
     * Read from the intent's "same_station" extra in init. True means the station is already
     * playing, so init only shows the stop glyph and sends no "play".
     */
    private boolean 				same_station;
    private String					station_name;
    private String					station_logo;
    private String					station_logo_url_webp;
    private int						station_nid;
    /**
     * "Y" marks a favorite. set_favorite_image and the click toggle treat every other value as not
     * a favorite.
     */
    private String					station_favorite;
    private String					station_description;
    private String					station_frequency;
    private String					station_website;
    private String					station_facebook;

    // AdMob
    private boolean 						ads_is_test_device;

    private AdView 							adView;
    /**
     * True only when the stored variable "inline_adaptive_banners" equals "1". get_ad_size uses it
     * to choose between inline and anchored adaptive banner sizes.
     */
    private boolean							inline_adaptive_banners;
    private FrameLayout						nativeFrameLayout;
    private LinearLayout					layout_ads;

    private BroadcastReceiver 				receiver_activity;
    private BroadcastReceiver 				receiver_service;
    /**
     * Action of every intent sent by sendMessageToActivity. onResume also sends it as the extra of
     * "alter_notification" to identify this screen.
     */
    public static final String 				BROADCAST_SENDER 	= "station_activity";
    public static final String 				BROADCAST_MESSAGE 	= "message";
    public static final String 				BROADCAST_EXTRA 	= "extra";
    private LinearLayout 					container_extra_info;

    private boolean 						extra_info_status;

    /**
     * Set only in onCreateOptionsMenu. The consent callback in onCreate may run before that, which
     * is why its lookup is wrapped in a try.
     */
    private Menu mMenu;

    // fonts
    private Typeface mTypefaceRegular;
    private Typeface mTypefaceBold;
    private Typeface mTypefaceItalic;

    private Typeface mTypefaceFA5BRANDS;
    private Typeface mTypefaceFA5REGULAR;
    private Typeface mTypefaceFA5SOLID;

    // GDPR
    private ConsentInformation consentInformation;
    /**
     * Holds the most recently loaded consent form; loadGoogleConsentForm replaces it on every
     * load.
     */
    private ConsentForm consentForm;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources 			= getResources();
        packageName 		= getPackageName();
        context 			= getApplicationContext();
        // Runs before the DatabaseManager.getInstance calls later in onCreate and in init.
        DatabaseManager.init(context);
        // With decor fitting turned off, content draws behind the status and navigation bars. The
        // insets listener below pads the wrapper by the system bar insets so the controls stay
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Layouts, ids, strings and animations are all looked up by name in this app's package, so
        // renaming a resource breaks the lookup without a compile error.
        setContentView(resources.getIdentifier("activity_station", "layout", packageName));
        View mainView = findViewById(resources.getIdentifier("station_details_wrapper", "id", packageName));
        ViewCompat.setOnApplyWindowInsetsListener(mainView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // Returning CONSUMED stops the insets from reaching child views, so they are not
                // padded a second time.
                return WindowInsetsCompat.CONSUMED;
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Misc.checkAndroidVersionAndDisableSSL();
        // All four Firebase consent types follow the user's answer in the consent form, as
        // Misc.consent_status reads it.
        FirebaseAnalytics.ConsentStatus consent = Misc.consent_status(this);
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, consent);
        mFirebaseAnalytics.setConsent(consentSettings);

        img_radio_logo		= (ImageView) findViewById(resources.getIdentifier("imgRadioLogo", 		"id", packageName));
        txt_radio_name 		= (TextView)  findViewById(resources.getIdentifier("txtRadioName", 		"id", packageName));
        txt_song_name 		= (TextView)  findViewById(resources.getIdentifier("textSongName", 		"id", packageName));
        btn_action 			= (TextView)  findViewById(resources.getIdentifier("btnAction", 		"id", packageName));
        btn_favorite 		= (TextView)  findViewById(resources.getIdentifier("btnFavorites", 		"id", packageName));
        pb_loading 			= (ProgressBar)findViewById(resources.getIdentifier("loading_station", 	"id", packageName));
        layout_ads 			= (LinearLayout)findViewById(resources.getIdentifier("layout_ads",		"id", packageName));
        nativeFrameLayout 	= (FrameLayout)findViewById(resources.getIdentifier("fl_adplaceholder",	"id", packageName));

        // These ids are applied later through setText, which turns each id into its Font Awesome
        // glyph.
        icon_heart 			= resources.getIdentifier("fa_icon_heart", 	"string", packageName);
        icon_play 			= resources.getIdentifier("fa_icon_play", 	"string", packageName);
        icon_stop 			= resources.getIdentifier("fa_icon_stop", 	"string", packageName);

        // fonts
        mTypefaceRegular	= Typeface.createFromAsset(getAssets(),"fonts/OpenSans/OpenSans-Regular.ttf");
        mTypefaceBold		= Typeface.createFromAsset(getAssets(),"fonts/OpenSans/OpenSans-Bold.ttf");
        mTypefaceItalic		= Typeface.createFromAsset(getAssets(),"fonts/OpenSans/OpenSans-RegularItalic.ttf");

        mTypefaceFA5BRANDS	= Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeBrands.otf");
        mTypefaceFA5REGULAR	= Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeRegular.otf");
        mTypefaceFA5SOLID	= Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");

        // Animations
        animation_slide_open = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_open",  "anim", packageName));
        animation_slide_close = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_close",  "anim", packageName));

        // top bar
        top_bar				= (RelativeLayout) findViewById(resources.getIdentifier("top_bar", "id", packageName));

        // extra info
        txt_long_description= (TextView)  findViewById(resources.getIdentifier("txtLongDescription", 	"id", packageName));
        txt_frequency		= (TextView)  findViewById(resources.getIdentifier("txtFrequency", 			"id", packageName));
        txt_website 		= (TextView)  findViewById(resources.getIdentifier("txtWebSite", 			"id", packageName));
        txt_facebook 		= (TextView)  findViewById(resources.getIdentifier("txtFacebook", 			"id", packageName));
        btn_website 		= (TextView)  findViewById(resources.getIdentifier("btnWebSite", 			"id", packageName));
        btn_facebook 		= (TextView)  findViewById(resources.getIdentifier("btnFacebook", 			"id", packageName));
        icon_frequency 		= (TextView)  findViewById(resources.getIdentifier("iconFrequency", 		"id", packageName));
        layout_frequency 	= (LinearLayout)findViewById(resources.getIdentifier("containerFrequency", 	"id", packageName));
        layout_website 		= (LinearLayout)findViewById(resources.getIdentifier("containerWebSite", 	"id", packageName));
        layout_facebook 	= (LinearLayout)findViewById(resources.getIdentifier("containerFacebook", 	"id", packageName));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The popup layout is inflated once with no parent. The same popupView and its child views
        // are reused by every PopupWindow that onClick creates.
        popupView = inflater.inflate(resources.getIdentifier("popup_station_details", "layout", packageName), null);
        container_extra_info  = (LinearLayout)popupView.findViewById(resources.getIdentifier("containerExtraInfo", "id", packageName));
        icon_song_name2 	  = (TextView) popupView.findViewById(resources.getIdentifier("iconSongName2", "id", packageName));
        img_radio_logo2 	  = (ImageView) popupView.findViewById(resources.getIdentifier("imgRadioLogo2", "id", packageName));
        txt_radio_name2 	  = (TextView) popupView.findViewById(resources.getIdentifier("txtRadioName2", 		"id", packageName));
        txt_song_name2 		  = (TextView) popupView.findViewById(resources.getIdentifier("textSongName2", 		"id", packageName));
        btn_close 			  = (Button) popupView.findViewById(resources.getIdentifier("btnClose", "id", packageName));
        // Set values
        btn_favorite.setText(icon_heart);
        btn_action.setText(icon_play);
        txt_radio_name.setTypeface(mTypefaceBold);
        btn_action.setTypeface(mTypefaceFA5SOLID);

        // facebook
        btn_facebook.setTypeface(mTypefaceFA5BRANDS);

        icon_frequency.setTypeface(mTypefaceFA5SOLID);
        btn_website.setTypeface(mTypefaceFA5SOLID);
        btn_favorite.setTypeface(mTypefaceFA5REGULAR);

        // popup window
        icon_song_name2.setTypeface(mTypefaceFA5SOLID);

        // on click listener
        btn_action.setOnClickListener(this);

        btn_website.setOnClickListener(this);
        btn_facebook.setOnClickListener(this);
        txt_website.setOnClickListener(this);
        txt_facebook.setOnClickListener(this);

        btn_favorite.setOnClickListener(this);
        txt_song_name.setOnClickListener(this);
        //popup window
        txt_song_name2.setOnClickListener(this);
        icon_song_name2.setOnClickListener(this);

        // other
        txt_song_name.setVisibility(View.GONE);
        //popup window
        txt_song_name2.setVisibility(View.GONE);
        icon_song_name2.setVisibility(View.GONE);

        // The activity assumes it opens on a station that is already playing. init() replaces
        // same_station from the intent, and the player* methods keep is_playing in line with the
        // button.
        this.is_playing = true;
        this.same_station = true;

        inline_adaptive_banners = false;
        // The default "0" applies when the variable was never stored. Any value other than "1"
        // keeps the anchored adaptive banner.
        String value = DatabaseManager.getInstance(context).variable_get("inline_adaptive_banners", "0");
        if (value.equals("1")) {
            inline_adaptive_banners = true;
        }

        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so init runs on the UI thread 500 ms later. The receivers registered at the end of
        // onCreate are in place before init runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        // Maps the player's numeric codes to UI states: "1" loading, "2" started, "3" stopped, "4"
        // error, "5" reset, and "player_stopped_by_sleep" for the sleep timer. Other codes are
        // ignored.
        this.receiver_service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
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
                    case "4":
                        playerException();
                        break;
                    case "5":
                        resetPlayer();
                        break;
                    case "player_stopped_by_sleep":
                        playerStoppedBySleep();
                        break;
                    default:
                        break;
                }
            }
        };
        // Handles messages addressed to this screen. "set_song_name" puts the extra into both
        // title views and shows them together with the popup icon, and "close_activity" finishes
        // the activity.
        this.receiver_activity = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getStringExtra(BROADCAST_MESSAGE)) {
                    case "set_song_name":
                        String song_name = intent.getStringExtra(BROADCAST_EXTRA);
                        txt_song_name.setText(song_name);
                        txt_song_name2.setText(song_name);

                        txt_song_name.setVisibility(View.VISIBLE);
                        txt_song_name2.setVisibility(View.VISIBLE);
                        icon_song_name2.setVisibility(View.VISIBLE);
                        break;
                    case "player_stopped":
                        playerStopped();
                        break;
                    case "exception_show_dialog":
                        exception_show_dialog();
                        break;
                    case "close_activity":
                        finish();
                        break;
                }
            }
        };

        // Set tag for under age of consent.
        ConsentRequestParameters consentRequestParameters = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // When the update succeeds and a form is available, the form is loaded without forcing, so
        // it appears only while consent is still REQUIRED. The menu item that reopens it is then
        // made visible. An error leaves the menu as the resource defines it.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                consentRequestParameters,
                () -> { // The consent information has been updated.

                    MenuItem mItem = null;
                    try {
                        // If the menu has not been created yet, mMenu is null, the call throws and
                        // is caught, and mItem stays null, so no visibility is changed.
                        mItem = mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName));
                    } catch (Exception ignored) {}

                    if (consentInformation.isConsentFormAvailable()) {
                        loadGoogleConsentForm(false);

                        if (mItem != null) mItem.setVisible(true);
                    } else {
                        if (mItem != null) mItem.setVisible(false);
                    }
                },
                e -> { // An error occurred.
                });

        //receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_service, new IntentFilter("audio_player_service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_activity, new IntentFilter("stations_activity"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that the asynchronous consent callback can show or hide the
        // "action_consent" item.
        this.mMenu = menu;
        getMenuInflater().inflate(resources.getIdentifier("activity_station_menu", "menu", packageName), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit is only requested by sending "exit". The activity does not call finish itself here.
        if (item.getItemId() == resources.getIdentifier("station_action_exit", "id", packageName)) {
            sendMessageToActivity("exit", "");
            return true;
        }
        if (item.getItemId() == resources.getIdentifier("action_sleep_timer", "id", packageName)) {
            Intent intent = new Intent(this, SleepTimerActivity.class);
            startActivity(intent);
            return true;
        }
        // The consent form is forced here, so the user can review their choice even when consent
        // is no longer required.
        if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
            loadGoogleConsentForm(true);
            return true;
        }
        if (item.getItemId() == resources.getIdentifier("action_privacy_policy", "id", packageName)) {
            String url = resources.getString(resources.getIdentifier("privacy_policy_url", "string", packageName));
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adView stays null until init calls load_ad, so a resume before that point skips the ad.
        if (this.adView != null) {
            this.adView.resume();
        }

        // send message to alter notification to activity
        sendMessageToActivity("alter_notification", BROADCAST_SENDER);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
        }

        // Matches the registrations at the end of onCreate, so the destroyed activity no longer
        // receives player updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_service);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == resources.getIdentifier("btnAction", "id", packageName)) {
            // Stopping updates the UI at once instead of waiting for the service to report code
            // "3". playerStopped also broadcasts "player_stopped" and hides the title views.
            if (is_playing) {
                sendMessageToActivity("stop", "");

                playerStopped();

                txt_song_name.setVisibility(View.GONE);
                txt_song_name2.setVisibility(View.GONE);
                icon_song_name2.setVisibility(View.GONE);
            } else {
                // Playing shows the loading state and the stop glyph. The spinner stays until the
                // service reports code "2" and playerStarted hides it.
                sendMessageToActivity("play", "");
                playerLoading();
            }
        }
        else if (view.getId() == resources.getIdentifier("btnFavorites", "id", packageName)) {
            // Toggle rule: a non-null value other than "Y" becomes "Y", and "Y" or null becomes
            // "N". For example, "N" turns into "Y", "Y" turns into "N", and null turns into "N".
            if (this.station_favorite != null && !this.station_favorite.equals("Y")) {
                this.station_favorite = "Y";
            } else {
                this.station_favorite = "N";
            }

            set_favorite_image();
            // The message carries no extra. Whatever handles "change_favorite" is responsible for
            // saving the new state.
            this.sendMessageToActivity("change_favorite", "");
        }
        else if (view.getId() == resources.getIdentifier("textSongName", "id", packageName)
                || view.getId() == resources.getIdentifier("textSongName2", "id", packageName)
                || view.getId() == resources.getIdentifier("iconSongName2", "id", packageName))
        {
            // The title is always read from the main view, even when the tap was on a popup view,
            // because the "set_song_name" handler writes the same text to both. A title that is
            // blank after trimming opens nothing.
            String query = txt_song_name.getText().toString();
            if (query != null) {
                query = query.trim();
                if (!query.equals("")) {
                    sendMessageToActivity("alter_notification", "song_name_activity");
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("song_name", query);
                    startActivity(intent);
                }
            }
        }
        else if (view.getId() == resources.getIdentifier("btnWebSite", "id", packageName)
                || view.getId() == resources.getIdentifier("txtWebSite", "id", packageName))
        {
            // Nothing happens when the link is null or empty. If no installed app can open the
            // URL, the ActivityNotFoundException is swallowed and the tap does nothing.
            if (this.station_website != null && !this.station_website.equals("")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.station_website));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    //do nothing
                }
            }

        }
        else if (view.getId() == resources.getIdentifier("btnFacebook", "id", packageName)
                || view.getId() == resources.getIdentifier("txtFacebook", "id", packageName))
        {
            if (this.station_facebook != null && !this.station_facebook.equals("")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.station_facebook));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    //do nothing
                }
            }
        }
        else if (view.getId() == resources.getIdentifier("btnMore", "id", packageName))
        {
            // A new full-screen, focusable window is built on each tap around the shared
            // popupView. Its close and touch handlers must therefore be rebound every time so that
            // they dismiss this window and not an earlier one.
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            try
            {
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                btn_close.setOnClickListener(null);

                //add the listener to the button
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dismiss the popup window
                        popupWindow.dismiss();
                    }
                });

                // Any touch on the popup dismisses it and consumes the event, so the popup closes
                // both from btn_close and from a tap anywhere on it.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // dismiss the popup window
                        popupWindow.dismiss();

                        return true;
                    }
                });
            } catch (Exception e) {

                //do nothing
            }
        }
    }

    // Set info
    public void init(){

        // Reads the station id and same_station from the intent, loads the station row, and fills
        // both copies of the views. It then either shows the playing state or starts playback, and
        // finally loads ads. Any failure while loading the station, such as missing extras or a
        // station that cannot be read, finishes this screen, opens StationsActivity and returns.
        Intent intent 	= getIntent();
        try {
            this.station_nid 		= intent.getExtras().getInt("station_nid");
            this.same_station 		= intent.getExtras().getBoolean("same_station");
            Station station = DatabaseManager.getInstance(context).station_load(this.station_nid);
            this.station_name		= station.getName();
            this.station_logo		= station.getImagen();
            this.station_logo_url_webp = station.getLogo_webp();
            this.station_favorite	= station.getFavorite();
            this.station_description= station.getLong_description();
            this.station_frequency	= station.getFrequency();
            this.station_website	= station.getWebsite();
            this.station_facebook	= station.getFacebook();
        } catch (Exception e) {
            // go to stations to select another station
            finish();
            startActivity(new Intent(this, StationsActivity.class));
            return;
        }

        // set favorite image
        set_favorite_image();

        // Show img_radio_logo background
        if (!this.station_logo.equals("")) {
            // station_logo holds Base64 image data, and the decoded bitmap is shared by the main
            // and popup image views. Without inline data, LazyBitmapManager loads a WEBP logo by
            // station id into each view.
            byte[] decodedString = Base64.decode(this.station_logo, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            img_radio_logo.setImageBitmap(decodedByte);
            img_radio_logo.setBackgroundColor(Color.TRANSPARENT);

            //popup window
            img_radio_logo2.setImageBitmap(decodedByte);
            img_radio_logo2.setBackgroundColor(Color.TRANSPARENT);
        } else {
            LazyBitmapManager.getInstance().loadStationBitmap(station_nid, img_radio_logo, Bitmap.CompressFormat.WEBP);
            //popup window
            LazyBitmapManager.getInstance().loadStationBitmap(station_nid, img_radio_logo2, Bitmap.CompressFormat.WEBP);
        }

        // Show txtRadioName background with typeface
        txt_radio_name.setText(this.station_name);
        //popup window
        txt_radio_name2.setText(this.station_name);

        if (this.station_description != null) {
            // The description is rendered as HTML, so markup in the stored text shows as
            // formatting instead of raw tags.
            txt_long_description.setText(Html.fromHtml(this.station_description));
        }
        if (this.station_frequency != null) {
            txt_frequency.setText(this.station_frequency);
        }

        // set buttons image
        if (this.same_station) {
            // update loading progressbar, btn_action
            pb_loading.setVisibility(View.INVISIBLE);
            // The station is already playing, so only the spinner and glyph are updated.
            // is_playing is still true from onCreate, and the next tap will send "stop".
            btn_action.setText(icon_stop);
        } else {
            // A different station was chosen, so the UI enters the loading state and then asks for
            // playback.
            playerLoading();

            // send message to play
            sendMessageToActivity("play", "");
        }

        // hide the empty controls only if some extra info is defined (description or frequency or site or facebook)
        if (!((this.station_description == null || this.station_description.equals("")) && (this.station_frequency == null || this.station_frequency.equals("")) && (this.station_website == null || this.station_website.equals("")) && (this.station_facebook == null || this.station_facebook.equals("")))) {
            // When all four fields are empty, nothing is hidden. When at least one is set, each
            // empty one is hidden. For example, with only a frequency set, the description,
            // website and facebook rows are hidden while the frequency row stays.
            if (this.station_description == null || this.station_description.equals("")) {
                txt_long_description.setVisibility(View.GONE);
            }
            if (this.station_frequency == null || this.station_frequency.equals("")) {
                layout_frequency.setVisibility(View.GONE);
            }
            if (this.station_website == null || this.station_website.equals("")) {
                layout_website.setVisibility(View.GONE);
            }
            if (this.station_facebook == null || this.station_facebook.equals("")) {
                layout_facebook.setVisibility(View.GONE);
            }
        }

        // AdMob
        ads_is_test_device 		= AdManager.getInstance().isATestDevice();
        load_ad();
    }

    private void sendMessageToActivity(String msg, String extra) {
        // Every message goes out under the "station_activity" action with "message" and "extra"
        // strings. An empty string is passed when there is no extra.
        Intent intent = new Intent(BROADCAST_SENDER);
        intent.putExtra(BROADCAST_MESSAGE, msg);
        intent.putExtra(BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * is_playing follows the button: these show stop, so the next tap sends "stop", and
     * playerStopped() shows play, so the next tap sends "play", whoever stopped the player.
     */
    public void playerLoading() {
        // The spinner stays visible until playerStarted, playerStopped, or init for the same
        // station hides it.
        pb_loading.setVisibility(View.VISIBLE);
        btn_action.setText(icon_stop);
        is_playing = true;
    }

    /**
     * The service reported that playback started. "player_started" is passed on so the
     * notification can be updated.
     */
    public void playerStarted() {
        pb_loading.setVisibility(View.INVISIBLE);
        btn_action.setText(icon_stop);
        is_playing = true;
        // send message to alter notification
        sendMessageToActivity("player_started", "");
    }

    /**
     * Resets the screen to the stopped state and announces it. The announcement goes out on the
     * "station_activity" action, which neither of this activity's receivers listens for, so it
     * does not come back here.
     */
    public void playerStopped() {
        pb_loading.setVisibility(View.INVISIBLE);
        btn_action.setText(icon_play);
        is_playing = false;
        txt_song_name.setVisibility(View.GONE);
        txt_song_name2.setVisibility(View.GONE);
        icon_song_name2.setVisibility(View.GONE);
        // send message
        sendMessageToActivity("player_stopped", "");
    }

    /**
     * Same UI reset as a normal stop, plus a long toast explaining that the sleep timer stopped
     * playback.
     */
    public void playerStoppedBySleep() {
        playerStopped();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("player_stopped_by_sleep", "string", packageName)), Toast.LENGTH_LONG).show();
    }

    /**
     * playerStopped() clears is_playing, so the next tap on the action button sends "play" instead
     * of "stop".
     */
    public void playerException() {
        playerStopped();
    }

    /**
     * The player is restarting, so the screen returns to the loading state and a short toast
     * informs the user.
     */
    public void resetPlayer() {
        playerLoading();
        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("reset_player", "string", packageName)), Toast.LENGTH_SHORT).show();
    }

    public void set_favorite_image() {
        // A favorite uses the solid heart and anything else uses the outline heart.
        btn_favorite.setTypeface(station_favorite.equals("Y") ? mTypefaceFA5SOLID : mTypefaceFA5REGULAR);
    }

    public void exception_show_dialog() {
        // The dialog cannot be dismissed with back or an outside tap, so the user must choose.
        // "Notify" sends "notify_bad", and "continue" only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName)))
                .setCancelable(false)
                .setPositiveButton(getString(resources.getIdentifier("notify", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // send message to notify bad to activity
                        sendMessageToActivity("notify_bad", "");
                    }
                })
                .setNegativeButton(getString(resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // AdMob
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The banner is rebuilt because its adaptive size depends on the current width and
        // orientation.
        super.onConfigurationChanged(configuration);
        load_ad();
    }

    /**
     * Returns the default display's metrics in pixels; get_screen_width and get_screen_height read
     * fields from the result.
     */
    private DisplayMetrics get_screen_size() {
        Display	display = getWindowManager().getDefaultDisplay();
        DisplayMetrics screen_size = new DisplayMetrics();
        display.getMetrics(screen_size);
        return screen_size;
    }
    private int get_screen_width() {
        return get_screen_size().widthPixels;
    }
    private int get_screen_height() {
        return get_screen_size().heightPixels;
    }

    /**
     * Chooses the banner size according to the inline_adaptive_banners setting read in onCreate.
     */
    private AdSize get_ad_size() {
        if (this.inline_adaptive_banners) {
            return get_ad_size_inline_adaptive_banners();
        } else {
            return get_ad_size_adaptive_banners();
        }
    }

    /**
     * The width passed to the ad SDK is in dp, calculated as pixels divided by density and
     * truncated. For example, 1080 px at density 2.75 gives 392.7, which becomes 392 dp.
     */
    private AdSize get_ad_size_adaptive_banners() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Inline size uses a fixed width of 320 dp.
     */
    private AdSize get_ad_size_inline_adaptive_banners() {
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, 320);
    }

    /**
     * Called from init and on each configuration change. The native placeholder is hidden first,
     * and then a banner is requested with one retry allowed. Any exception is swallowed, leaving
     * the screen without an ad.
     */
    public void load_ad() {
        try {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this);

            // Native ads
            if (nativeFrameLayout != null) {
                nativeFrameLayout.setVisibility(View.GONE);
            }
            // Normal ads
            load_normal_ad(true);

        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Removes and destroys any previous banner before creating a new one, so at most one AdView
     * stays in layout_ads. The new view stays hidden until onAdLoaded. With reload true, a failure
     * triggers exactly one more attempt with reload false, and a second failure stops.
     */
    public void load_normal_ad(boolean reload) {
        if (adView != null) {
            this.layout_ads.removeView(adView);
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
        AdSize ad_size = get_ad_size();

        // Create an ad view.
        adView = new AdView(this);
        // The ad unit id comes from the "ad_unit_id" string resource, and the request comes from
        // AdManager.
        adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
        adView.setAdSize(ad_size);

        // Add the ad view to your activity layout.
        this.layout_ads.addView(adView);
        adView.setVisibility(View.GONE);

        // Initiate a generic request to load it with an ad.
        adView.loadAd(AdManager.getInstance().getAdRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded banner shows its container and hides the native placeholder, so the two
                // ad types never appear together.
                layout_ads.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                nativeFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Retries only when this attempt allowed it, which prevents endless reload loops
                // on repeated failures.
                if (reload) {
                    load_normal_ad(false);
                }
            }

            @Override
            public void onAdOpened() { }

            @Override
            public void onAdClicked() { }

            @Override
            public void onAdClosed() { }
        });
    }

    public void load_native_adv_ad(boolean reload) {
        // The test flag chooses which string resource supplies the native ad unit id.
        String nat_adv_test = (ads_is_test_device ? "admob_nat_adv_test" : "admob_nat_adv");
        String admob_adv_id = getString(resources.getIdentifier(nat_adv_test, "string", packageName));

        AdLoader adLoader = new AdLoader.Builder(this, admob_adv_id)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        String ad_layout = "ad_unified";
                        boolean ad_has_icon = false;

                        // ads with an icon use the ad_unified_with_icon layout
                        if (unifiedNativeAd.getIcon() != null) {
                            ad_layout = "ad_unified_with_icon";
                            ad_has_icon = true;
                        }

                        NativeAdView natadview = (NativeAdView) getLayoutInflater()
                                .inflate(resources.getIdentifier(ad_layout, "layout", packageName), null);

                        // This method sets the text, images and the native ad, etc into the
                        // ad view.
                        populateUnifiedNativeAdView(unifiedNativeAd, natadview, ad_has_icon);
                        // Hides the banner container and replaces the placeholder's previous
                        // content with the new native ad view.
                        layout_ads.setVisibility(View.GONE);
                        nativeFrameLayout.removeAllViews();
                        nativeFrameLayout.addView(natadview);
                        nativeFrameLayout.setVisibility(View.VISIBLE);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // A native ad failure falls back to a banner request that allows no
                        // further retries.
                        if (reload) {
                            load_normal_ad(false);
                        }
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // This request is built directly rather than taken from AdManager, unlike the banner
        // request.
        adLoader.loadAd(new AdRequest.Builder()
                .build());
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given NativeAd.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     * @param ad_has_icon    true to show the ad's icon, false to show its first image
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean ad_has_icon) {
        // Each asset is filled inside its own try, so a missing asset or view hides only that one
        // view and the rest of the ad still shows.
        NativeAd.Image image = null;

        //icon or images
        try {
            // With an icon, the icon is shown. Otherwise the first of the ad's images is shown,
            // and an ad with no images leaves image null, which hides the icon view.
            if (ad_has_icon) {
                image = nativeAd.getIcon();
            } else {
                List<NativeAd.Image> images = nativeAd.getImages();
                if (images.size() > 0) {
                    image = images.get(0);
                } else {
                    image = null;
                }
            }
        } catch (Exception e) {
            image = null;
        }

        try {
            // Set the icon view.
            adView.setIconView(adView.findViewById(resources.getIdentifier("ad_icon", "id", packageName)));
            if (image == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(image.getDrawable());
            }
        } catch (Exception e) {
            adView.getIconView().setVisibility(View.GONE);
        }

        try {
            // Set the headline view. Set the headline and corresponding view.
            adView.setHeadlineView(adView.findViewById(resources.getIdentifier("ad_headline", "id", packageName)));
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        } catch (Exception e) {
            adView.getHeadlineView().setVisibility(View.GONE);
        }

        try {
            // Set the body view. Set body and the corresponding view.
            adView.setBodyView(adView.findViewById(resources.getIdentifier("ad_body", "id", packageName)));
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        } catch (Exception e) {
            adView.getBodyView().setVisibility(View.GONE);
        }

        try {
            // Set the call to action view. Set the call to action and the
            // corresponding view.
            adView.setCallToActionView(adView.findViewById(resources.getIdentifier("ad_cta", "id", packageName)));
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        } catch (Exception e) {
            adView.getCallToActionView().setVisibility(View.GONE);
        }

        try {
            // Set the Star rating view. Set the Star rating and the corresponding view.
            adView.setStarRatingView(adView.findViewById(resources.getIdentifier("ad_rating_bar", "id", packageName)));
            ((RatingBar) adView.getStarRatingView()).setRating(Float.parseFloat(nativeAd.getStarRating().toString()));
        } catch (Exception e) {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        try {
            // Set the price view. Set the price and the corresponding view.
            adView.setPriceView(adView.findViewById(resources.getIdentifier("ad_price", "id", packageName)));
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        } catch (Exception e) {
            adView.getPriceView().setVisibility(View.GONE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * When force is false, the form is shown only while consent status is REQUIRED, and force is
     * true only when the menu item calls this method. After the form is dismissed it is loaded
     * again without forcing, so a fresh form is ready. That form shows only if consent is still
     * required. Load errors are ignored.
     */
    public void loadGoogleConsentForm(boolean force) {
        //Loads a consent form. Must be called on the UI thread.
        UserMessagingPlatform.loadConsentForm(this, (ConsentForm consentForm) -> {
                    // Each successful load replaces the form kept in the field.
                    this.consentForm = consentForm;
                    // show the form when forced or when consent is still required
                    if (force || (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)) {
                        //present the dialog to the user; reload the form once it is dismissed
                        consentForm.show(StationActivity.this, formError -> loadGoogleConsentForm(false));
                    }
                },
                // Handle the error
                (FormError formError) -> {
                    // Handle the error
                });
    }
}
