/*
 * Settings screen for a sleep timer that stops the player after a chosen number of minutes, built
 * from an XML preference layout with an on/off switch and a list of times. Changes to either
 * preference go to onPreferenceChange, which updates titles and summaries and sends a
 * "sleep_settings" local broadcast with the minutes as a string to the station activity. While the
 * screen is started, a receiver on "audio_player_service" refreshes the remaining-time summary and
 * turns the switch off when the player stops. The time list shows only while the timer is on: the
 * switch handler adds it, and onResume and desactivate_timer remove it. A toolbar is inserted by
 * hand into the legacy preference view and padded for the system bars.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings("deprecation")
public class SleepTimerActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    //broadcast receiver constants
    public static final String BROADCAST_SENDER = "station_activity";
    /**
     * The message extra names the action and the extra extra carries its value as a string, such
     * as minutes; both sending and receiving use these keys.
     */
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";
    /**
     * Registered in onStart and unregistered in onStop, so player updates are applied only while
     * the screen is started.
     */
    private BroadcastReceiver receiver;

    private Resources resources;
    private String packageName;
    private PreferenceCategory pref_category;

    private SwitchPreference pref_status;
    private ListPreference pref_value;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editorPref;
    /**
     * Minutes last sent from the time list, reset to 0 when the switch changes or the timer is
     * turned off; picking the same value again asks whether to keep or restart instead of
     * resending.
     */
    private int last_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars; the toolbar and list get their own inset handling
        // below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        resources= getResources();
        packageName= getPackageName();

        //add preferences from xml
        addPreferencesFromResource(resources.getIdentifier("preference_sleep_timer", "xml", packageName));

        //get all preferences
        last_time = 0;
        // The casts rely on these keys having these preference types in preference_sleep_timer; a
        // missing key or other type fails here.
        pref_category =  (PreferenceCategory ) findPreference("pref_sleep_timer");
        pref_status =  (SwitchPreference ) findPreference("pref_sleep_timer_status");
        pref_value =  (ListPreference ) findPreference("pref_sleep_timer_value");

        //set preferences changes listener
        pref_status.setOnPreferenceChangeListener(this);
        pref_value.setOnPreferenceChangeListener(this);

        //get shared preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One editor is kept for the screen's life; apply writes the changes in the background.
        editorPref = sharedPref.edit();

        // --- Insertar toolbar real editando la vista legacy ---
        ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

        // Obtener la view legacy (index 0)
        View legacyContent = root.getChildAt(0);

        // Inflar tu toolbar como Toolbar real
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this)
                .inflate(resources.getIdentifier("settings_toolbar", "layout", packageName), root, false);

        // Ajustar insets (margen superior para evitar solaparse con la status bar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            // The toolbar is pushed below the status bar with a top margin, while the list gets
            // side and bottom padding only, since the toolbar already sits above it.
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = bars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Insertar tu toolbar en la vista -> esto lo hace visible
        if (root.getChildCount() > 0 && root.getChildAt(0) instanceof LinearLayout) {
            ((LinearLayout) root.getChildAt(0)).addView(toolbar, 0);
        } else {
            // When the legacy content is not a LinearLayout, the toolbar goes straight into the
            // content frame at index 0.
            root.addView(toolbar, 0);
        }

        // The toolbar's navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        // Aplicar insets al ListView de preferencias para que siga al toolbar/status bar
        ListView lv = getListView();
        if (lv != null) {
            ViewCompat.setOnApplyWindowInsetsListener(lv, (v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, 0, bars.right, bars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        //create the broadcast receiver
        receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The message extra picks the update; any other action is ignored.
                String action= intent.getStringExtra(BROADCAST_MESSAGE);
                switch(action) {
                    case "update_remainder_sleep":
                        String extra = intent.getStringExtra(BROADCAST_EXTRA);
                        try {
                            // The extra holds remaining minutes and is turned into seconds for
                            // timer_get_text, so "90" becomes 5400 and reads as 1 hour 30 minutes;
                            // a non-numeric extra leaves the summary as it was.
                            int time = Integer.parseInt(extra);
                            pref_status.setSummary(timer_get_text(time * 60));
                        } catch(Exception ignored){}
                        break;
                    case "player_stopped_by_sleep":
                        // The player stopped on its own, so the switch goes off and the list
                        // resets to 0; setValue does not call the change listener, so nothing is
                        // sent back.
                        desactivate_timer();
                        pref_value.setValue("0");
                        break;
                }
            }
        };

    }

    @Override
    public void onStart(){
        super.onStart();
        //register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("audio_player_service"));
    }

    @Override
    public void onResume(){
        super.onResume();

        try {
            // The list stays only when the switch is on and a positive remainder is stored, and
            // the summary then shows it; the remainder goes to timer_get_text as is, so it is read
            // there as seconds.
            boolean status = sharedPref.getBoolean("pref_sleep_timer_status", false);
            int remainder = sharedPref.getInt("pref_sleep_timer_remainder", 0);
            //check if timer is working
            if((status==false) || (remainder<=0)) {
                pref_category.removePreference(pref_value);
            } else {
                pref_status.setTitle(resources.getIdentifier("timer_on", "string", packageName));
                pref_status.setSummary(timer_get_text(remainder));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        //unregister broadcast receiver, as registered in onStart
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // Listener para cambios en los Preferences del activity (requerido por
    // Preference.OnPreferenceChangeListener)
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        switch (key) {
            case "pref_sleep_timer_status":
                try {
                    last_time = 0;
                    // Switching on only shows the list and prompts for a time; nothing is sent to
                    // the player until a time is picked.
                    boolean value = (boolean) newValue;
                    if (value) {
                        pref_category.addPreference(pref_value);
                        pref_status.setTitle(resources.getIdentifier("timer_on", "string", packageName));
                        pref_status.setSummary(resources.getIdentifier("remember_select_time", "string", packageName));
                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("now_select_the_time", "string", packageName)), Toast.LENGTH_LONG).show();
                    } else {
                        //send timer=0 to player
                        desactivate_timer();
                        // Switching off clears the stored remainder, resets the list and sends "0"
                        // so the player cancels its timer.
                        editorPref.putInt("pref_sleep_timer_remainder", 0);
                        editorPref.apply();
                        pref_value.setValue("0");
                        sendMessageToActivity("sleep_settings", "0");
                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("timer_was_off", "string", packageName)), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ignored){}
                break;
            case "pref_sleep_timer_value":
                try {
                    // List values are minutes as strings; "30" gives 1800 s and text ending in 30
                    // minutes, while "0" or less means off.
                    int time = Integer.parseInt(newValue.toString());
                    if (time > 0) {
                        final String text = timer_get_text(time * 60);
                        final int value = time;
                        // The same time as the last pick opens a prompt: keep does nothing,
                        // restart refreshes the summary and resends the same minutes with
                        // last_time unchanged.
                        if(time==last_time) {
                            //time already set
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setMessage(getString(resources.getIdentifier("the_timer_is_already_set","string",packageName)))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(resources.getIdentifier("keep_time","string",packageName)), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    //do nothing
                                }
                            }).setNegativeButton(getString(resources.getIdentifier("restart_time","string",packageName)), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    pref_status.setSummary(text);
                                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                                    sendMessageToActivity("sleep_settings", String.valueOf(value));
                                }
                            });
                            AlertDialog alert = dialog.create();
                            alert.show();
                        } else {
                            //set the timer summary
                            last_time = time;
                            pref_status.setSummary(text);
                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                            sendMessageToActivity("sleep_settings", String.valueOf(value));
                        }
                    } else {
                        // Zero or less turns the UI off and still sends the value, so the player
                        // gets the cancel.
                        desactivate_timer();
                        last_time = 0;
                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("timer_was_off","string",packageName)), Toast.LENGTH_LONG).show();
                        sendMessageToActivity("sleep_settings", String.valueOf(time));
                    }
                } catch(Exception ignored){}

                break;
        }
        // Always returns true so every change is stored, even when parsing above fails and nothing
        // was sent.
        return true;
    }

    /**
     * Puts only the UI in the off state and does not touch stored values or send a broadcast;
     * setChecked does not call the change listener, so this cannot loop back into
     * onPreferenceChange.
     */
    public void desactivate_timer(){
        //update preferences
        pref_status.setChecked(false);
        pref_category.removePreference(pref_value);
        pref_status.setTitle(resources.getIdentifier("timer_off", "string", packageName));
        pref_status.setSummary(resources.getIdentifier("click_turn_on_timer", "string", packageName));
    }

    private String timer_get_text(int time){
        float timer_will_stop = time;
        String timer_text_to_show = "";

        timer_text_to_show += getString(resources.getIdentifier("player_will_stop","string",packageName));
        // From 3600 s up, the whole hours come first and the minutes left follow. So 3540 gives
        // "59 minutes", 5400 gives "1 hour 30 minutes", and 7260 gives "2 hours 1 minute".
        if(timer_will_stop>=3600) {
            //hours range
            long hours = Math.round(Math.floor(timer_will_stop / 3600.0f));
            timer_text_to_show += " " + hours + " ";
            if (hours == 1) {
                timer_text_to_show += getString(resources.getIdentifier("hour", "string", packageName));
            } else {
                timer_text_to_show += getString(resources.getIdentifier("hours", "string", packageName));
            }
            //re-calculate minutes
            timer_will_stop -= (hours * 3600);
        }
        //calculate minutes
        long minutes = Math.round(Math.ceil(timer_will_stop/60.0f));
        if(minutes>0) {
            // Rounding up can give 60 for under an hour, e.g. 3599 s gives ceil(59.98) = 60, so it
            // is shown as 59 and the text never reads 60 minutes.
            if(minutes==60) { minutes = 59; }
            timer_text_to_show += " " + minutes + " ";

            if(minutes==1) {
                timer_text_to_show += getString(resources.getIdentifier("minute","string",packageName));
            } else {
                timer_text_to_show += getString(resources.getIdentifier("minutes","string",packageName));
            }
        }

        timer_text_to_show += ".";
        return timer_text_to_show;
    }

    //broadcast a message to the station activity
    private void sendMessageToActivity(String message, String extra) {
        // Sent through LocalBroadcastManager, so only receivers in this app registered for the
        // station_activity action get it.
        Intent intent = new Intent(BROADCAST_SENDER);
        intent.putExtra(BROADCAST_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA, extra);
        // Envía el broadcast usando LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
