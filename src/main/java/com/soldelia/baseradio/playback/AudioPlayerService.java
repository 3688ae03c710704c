/*
 * Runs a bound, sticky Android service that plays one station's stream and keeps a foreground
 * notification up while that stream plays or prepares. playAudio() picks the URL and then
 * alternates between ExoPlayer and MediaPlayer over at most four tries. The URL is a relay at most
 * once per relay_delay seconds, or http in place of https on a late retry when CheckOlder reports
 * true. Error callbacks call playAudio() again until the shared attempt counter reaches four, and
 * ready, prepared or ended callbacks reset that counter. Progress reaches activities as local
 * broadcasts carrying short string codes, and a static countdown thread can stop playback after a
 * set number of minutes while mirroring its state into shared preferences.
 */
package com.soldelia.baseradio.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.controller.CheckOlder;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;


public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.Listener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    public static final String BROADCAST_EXTRA = "extra";
    public static final String BROADCAST_MESSAGE = "message";
    /**
     * Action name of every local broadcast sent to activities; BROADCAST_MESSAGE and
     * BROADCAST_EXTRA are the keys of the two string extras it carries.
     */
    public static final String BROADCAST_SENDER = "audio_player_service";
    private NotificationManager notificationManager;
    private AudioManager mAudioManager;
    /**
     * The same id is passed to notify() and startForeground(), so each rebuild replaces the one
     * notification instead of adding another.
     */
    private int NOTIFICATION_ID = 111;
    public final static String ON_COMPLETE_BROADCAST_ACTION = "com.soldelia.baseradio.audioplayerService";
    private ExoPlayer exoPlayer;
    private MediaPlayer simpleMediaPlayer;
    private Station station;
    /**
     * Seconds, compared against differences of epoch seconds in playAudio(), so 600 lets the relay
     * URL be used at most once every ten minutes.
     */
    private int relay_delay;
    private Context context;
    /**
     * Replaced by showNotification() with the tap target and by the one-argument
     * sendMessageToActivity() with each broadcast, so it holds whichever was built last.
     */
    private Intent intent;
    /**
     * Set on focus loss only if audio was playing or preparing then, and read on focus gain to
     * decide whether to restart.
     */
    private boolean back_to_playing;
    private boolean playerStarted;
    private boolean isPreparing;
    /**
     * Zero before a fresh play; playAudio() increments it before choosing a player, so 1 and 3 use
     * ExoPlayer, 2 and 4 use MediaPlayer, and any higher value stops playback.
     */
    private int attempts_to_play;
    /**
     * Chooses which activity the notification opens; the values handled are "stations_activity",
     * "station_activity" and "song_name_activity".
     */
    private String current_activity;

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        timer_on = false;
        back_to_playing = false;
        playerStarted = false;
        isPreparing = false;
        station = new Station();
        relay_delay = 600;
        exoPlayer = null;
        simpleMediaPlayer = null;
        attempts_to_play = 0;
        context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        intent = new Intent(ON_COMPLETE_BROADCAST_ACTION);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested at creation, and again before each playback, since another app may
        // have taken it for good in between.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        current_activity = "stations_activity";
    }

    /**
     * Called each time a client starts the service.
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId int
     * @return START_STICKY, so the system recreates the service after killing it and calls onStartCommand() with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopAudio(true);
            mAudioManager.abandonAudioFocus(this);
        } catch (Exception ignored) {
        }
        // The sleep thread is static, so it is ended here rather than left acting on this service.
        if (sleep_app != null) {
            sleep_app.stop_thread();
            // Runs after stop_thread(), so isExecute() is false and the preferences are reset to
            // status false, value "0" and remainder 0.
            sleep_app.refresh_timer();
            sleep_app = null;
        }
    }

    /**
     * Called when audio focus is gained/lost
     *
     * @param focusChange focus changed
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Android's focus-loss codes, including transient and can-duck losses, are negative and
        // gains are positive, so every kind of loss stops the stream rather than lowering its
        // volume.
        if (focusChange <= 0) {
            if (isPlaying()) {
                back_to_playing = true;
                stopAudio();
            } else {
                back_to_playing = false;
            }
        } else {
            if (back_to_playing) {
                // Restarts from the current station with a new player; the earlier one was
                // released by stopAudio() on the loss.
                playAudio();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    /**
     * Takes no player argument, so it is not the MediaPlayer callback below; it ends the whole
     * service through stopSelf().
     */
    public void onCompletion() {
        stopSelf();
    }

    public void showNotification() {
        String app_id = "com.soldelia.baseradio";
        // Dots become underscores, giving "channel_com_soldelia_baseradio" as the channel id.
        String CHANNEL_ID = "channel" + "_" + app_id.replace(".", "_"); // The id of the channel.
        // Name and icon are looked up by resource name at runtime; getIdentifier() returns 0 when
        // a name is missing.
        CharSequence NAME = getString(getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName()));
        int icon = getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // Switching on a String throws NullPointerException if current_activity is null, and
        // values not listed open StationsActivity.
        switch (current_activity) {
            case "stations_activity":
                intent = new Intent(this, StationsActivity.class);
                break;
            case "station_activity":
                intent = new Intent(this, StationActivity.class);
                break;
            case "song_name_activity":
                intent = new Intent(this, BrowserActivity.class);
                break;
            default:
                intent = new Intent(this, StationsActivity.class);
                break;
        }
        // SINGLE_TOP brings back the activity already on top instead of stacking a second copy
        // when the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // From API S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added only
        // there; UPDATE_CURRENT lets the same request code carry the newest intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentTitle(NAME)
                .setContentText(station.getName())
                .setContentIntent(contentIntent)
                .setSmallIcon(icon);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is accepted on each call, so the channel
            // need not be tracked between notifications.
            NotificationChannel channel = NotificationApi.createChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_MIN);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Asks for the foreground notification to appear at once instead of after the delay
            // newer Android versions may apply.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        //Build the notification object.
        notification = builder.setOngoing(true).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
        // From TIRAMISU the typed overload declares media playback as the foreground type, called
        // through NotificationApi so the newer signature sits behind the version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //noinspection deprecation
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationApi.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

    public void cancelNotification() {
        // Passing true removes the notification along with the foreground state; the service
        // itself keeps running.
        stopForeground(true);
    }

    public void rebuildNotification() {
        /*
         * By checking result of isPlaying(), we can make sure not to show a notification in case the player is destroyed.
         */
        cancelNotification();
        if (isPreparing() || isPlaying()) {
            try {
                // A failure while building the notification is dropped here, leaving no
                // notification but playback untouched.
                showNotification();
            } catch (Exception ignored) {
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the application context set in onCreate(); playAudio() uses this value to build
     * ExoPlayer and to reach DatabaseManager.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getCurrent_activity() {
        return current_activity;
    }

    /**
     * Takes effect the next time showNotification() runs, for example through
     * rebuildNotification().
     */
    public void setCurrent_activity(String current_activity) {
        this.current_activity = current_activity;
    }

    public Station getStation() {
        return station;
    }

    /**
     * Does not start or stop anything; the next playAudio() without arguments plays this station.
     */
    public void setStation(Station station) {
        this.station = station;
    }

    /**
     * True only after ExoPlayer reached STATE_READY or MediaPlayer reported onPrepared.
     */
    public boolean isPlayerStarted() {
        return playerStarted;
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public boolean isPlaying() {
        // Also true while buffering, so a focus loss during preparation stops the player and marks
        // it to resume.
        return (isPreparing || playerStarted);
    }

    public void playAudio() {
        // Releases any previous player but keeps attempts_to_play, which is how retries from the
        // error callbacks keep counting.
        this.stopAudio();
        // With a null station or an empty stream URL nothing happens here and no broadcast is
        // sent.
        if (this.station != null) {
            if (!this.station.getStreaming().equals("")) {
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // Html.fromHtml() decodes entities stored in the URL, for example "&amp;" in a
                // query string becomes "&".
                String station_url = Html.fromHtml(this.station.getStreaming().trim()).toString();
                // Epoch seconds of the last relay use, stored as a string; the default "0" makes
                // the first check always pass.
                Long last_relay = Long.valueOf(DatabaseManager.getInstance(context).variable_get("last_relay", "0"));
                Long actual_time = System.currentTimeMillis() / 1000;
                if (CheckOlder.getInstance().isOlder()) {
                    // Checked before the increment below, so 3 means this call becomes the fourth
                    // try, which uses MediaPlayer; at 4 the switch stops playback instead.
                    if (attempts_to_play == 3 || attempts_to_play == 4) {
                        station_url = station_url.replace("https://", "http://");
                    }
                }
                if (!this.station.getRelay().trim().equals("")) {
                    // Example: last_relay 1000 and now 1601 gives 601 > 600, so the relay is
                    // played and 1601 stored; a retry at 1700 gives 99 and uses the main URL. A
                    // chosen relay also overrides the http swap above.
                    if ((actual_time - last_relay) > this.relay_delay) {
                        station_url = this.station.getRelay().trim();
                        DatabaseManager.getInstance(context).variable_set("last_relay", String.valueOf(actual_time));
                    }
                }
                try {
                    // playAudio(Station) resets the counter first, so a new station always starts
                    // with ExoPlayer as try 1.
                    attempts_to_play++;
                    isPreparing = true;
                    // Odd attempts use ExoPlayer, even attempts fall back to MediaPlayer
                    switch (attempts_to_play) {
                        case 1:
                        case 3:
                            // Building the source from the current station
                            MediaSource mediaSource = buildMediaSource(station_url, this.station.getPlayer_type());
                            // Create an ExoPlayer and set its MediaSource
                            exoPlayer = new ExoPlayer.Builder(context).build();
                            exoPlayer.setMediaSource(mediaSource);
                            exoPlayer.prepare(); // call .prepare() on the player to change it's state to STATE_BUFFERING and start loading media.
                            exoPlayer.setPlayWhenReady(true); // Setting setPlayWhenReady to true will make the player start playing from the playback position using when the player is ready and in the STATE_BUFFERING state
                            // This listener routes ExoPlayer's state changes, errors, loading
                            // changes and metadata back to this service.
                            exoPlayer.addListener(this);
                            break;
                        case 2:
                        case 4:
                            simpleMediaPlayer = new MediaPlayer();
                            simpleMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            simpleMediaPlayer.setDataSource(station_url);
                            // Returns at once; onPrepared() below calls start() once the stream is
                            // ready.
                            simpleMediaPlayer.prepareAsync();
                            simpleMediaPlayer.setOnErrorListener(this);
                            simpleMediaPlayer.setOnPreparedListener(this);
                            simpleMediaPlayer.setOnCompletionListener(this);
                            simpleMediaPlayer.setOnInfoListener(this);
                            simpleMediaPlayer.setOnBufferingUpdateListener(this);
                            // Code "1" is sent at once for MediaPlayer, while the ExoPlayer path
                            // reports through its state callbacks.
                            sendMessageToActivity("1");
                            break;
                        default:
                            // A fifth call resets the counter and removes the notification without
                            // broadcasting anything.
                            this.stopAudio(true);
                            return;
                    }

                    // Shown as soon as a player exists, before it is ready, so preparation already
                    // runs in the foreground.
                    showNotification();
                } catch (Exception ex) {
                    // Any failure here, from a bad data source to a missing notification resource,
                    // releases the player and sends "4" without another try.
                    this.stopAudio();
                    this.sendMessageToActivity("4");
                }
            }
        }
    }

    public void playAudio(Station station) {
        attempts_to_play = 0;
        if (station != null && !station.getStreaming().equals("")) {
            // A different nid always restarts; the same nid leaves a running or preparing stream
            // alone and only restarts a stopped one.
            if (this.station == null || station.getNid() != this.station.getNid()) {
                this.station = station;
                playAudio();
            } else {
                if (!this.isPlaying()) {
                    playAudio();
                }
            }
        } else {
            // For a null or empty station, playback and notification are stopped and code "4" is
            // sent.
            stopAudio();
            cancelNotification();
            sendMessageToActivity("4");
            // The null or empty station is stored anyway, so a later playAudio() without arguments
            // does nothing, and a later station counts as a new one.
            this.station = station;
        }
    }

    public void stopAudio() {
        // Flags are cleared before releasing, so isPlaying() reports false even if a release
        // throws; attempts_to_play is left as it was.
        isPreparing = false;
        playerStarted = false;
        try {
            // Either player may be set depending on which try was last, and each is nulled after
            // release so a second stop does nothing.
            if (this.exoPlayer != null) {
                this.exoPlayer.stop();
                this.exoPlayer.release();
                this.exoPlayer = null;
            }
            if (this.simpleMediaPlayer != null) {
                this.simpleMediaPlayer.stop();
                this.simpleMediaPlayer.release();
                this.simpleMediaPlayer = null;
            }
        } catch (Exception ignored) {

        }
    }

    /*
     * If True stops player and notification.
     */
    public void stopAudio(boolean notification) {
        // Resetting the counter makes the next playAudio() start again from ExoPlayer as try 1.
        attempts_to_play = 0;
        if (notification) {
            cancelNotification();
        }
        stopAudio();
    }

    /**
     * Utility method to create a MediaSource from a URL given a content type
     *
     * @param url  The media's URL
     * @param type The station's player type
     * @return The created MediaSource
     */
    private MediaSource buildMediaSource(String url, int type) {
        Uri uri = Uri.parse(url);
        // ExoPlayer infers the type from the URL, for example a ".m3u8" path gives HLS and ".mpd"
        // gives DASH; anything unrecognised is progressive.
        int contentType = Util.inferContentType(uri);
        String userAgent = Util.getUserAgent(this, getApplicationName(this));

        MediaSource mediaSource;
        switch (contentType) {

            case C.TYPE_DASH:
                mediaSource = buildMediaSourceDashRedirects(userAgent, uri);
                break;
            case C.TYPE_HLS:
                // For player type 6 or the listed host, HLS is parsed with H.264 streams ignored
                // by the extractor.
                if ((url.contains("cdn.nedmedia.io")) || (type == 6)) {
                    mediaSource = buildMediaSourceHLSIgnoreFlag(userAgent, uri);
                } else {
                    mediaSource = buildMediaSourceHLSRedirects(userAgent, uri);
                }
                break;
            case C.TYPE_SS:
                mediaSource = buildMediaSourceSmoothStreamingRedirects(userAgent, uri);
                break;
            // default falls into TYPE_OTHER, so every unrecognised type gets a progressive source.
            default:
            case C.TYPE_OTHER:
                mediaSource = buildMediaSourceDefaultRedirects(userAgent, uri);
                break;
        }
        return mediaSource;
    }

    private DefaultHttpDataSource.Factory getDataSourceRedirects(String userAgent) {
        DefaultHttpDataSource.Factory httpdataSourceFactory = new DefaultHttpDataSource.Factory();
        httpdataSourceFactory.setUserAgent(userAgent);
        // Lets redirects switch between http and https, which ExoPlayer refuses by default;
        // connect and read each time out after 8000 ms.
        httpdataSourceFactory.setAllowCrossProtocolRedirects(true);
        httpdataSourceFactory.setConnectTimeoutMs(8000);
        httpdataSourceFactory.setReadTimeoutMs(8000);
        return httpdataSourceFactory;
    }

    private MediaSource buildMediaSourceDefaultRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSource.Factory httpdataSourceFactory = getDataSourceRedirects(userAgent);
        ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(httpdataSourceFactory);
        return progressive.createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSourceDashRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSource.Factory httpdataSourceFactory = getDataSourceRedirects(userAgent);
        return new DashMediaSource.Factory(httpdataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSourceHLSIgnoreFlag(String userAgent, Uri uri) {
        DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM, /* exposeCea608WhenMissingDeclarations= */ false);
        // Uses a plain data source factory, so the redirect and timeout settings of
        // getDataSourceRedirects() do not apply to this source.
        DefaultHttpDataSource.Factory httpdataSourceFactory = new DefaultHttpDataSource.Factory();
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(httpdataSourceFactory);
        factory.setExtractorFactory(defaultHlsExtractorFactory);
        return factory.createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSourceHLSRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSource.Factory httpdataSourceFactory = getDataSourceRedirects(userAgent);
        return new HlsMediaSource.Factory(httpdataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSourceSmoothStreamingRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSource.Factory httpdataSourceFactory = getDataSourceRedirects(userAgent);
        return new SsMediaSource.Factory(httpdataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so
        // nonLocalizedLabel is read instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private void sendMessageToActivity(String msg) {
        intent = new Intent(BROADCAST_SENDER);
        // You can also include some extra data.
        intent.putExtra(BROADCAST_MESSAGE, msg);
        // LocalBroadcastManager delivers only inside this process, to receivers registered for
        // BROADCAST_SENDER.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Used by the sleep timer to send a code together with a value, such as the minutes left.
     */
    private void sendMessageToActivity(String msg, String extra) {
        Intent intent = new Intent(BROADCAST_SENDER);
        // You can also include some extra data.
        intent.putExtra(BROADCAST_MESSAGE, msg);
        intent.putExtra(BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                sendMessageToActivity("3");
                break;
            case Player.STATE_BUFFERING:
                sendMessageToActivity("1");
                break;
            case Player.STATE_READY:
                // Reaching READY clears the counter, so a later error gets the full four tries
                // again.
                attempts_to_play = 0;
                playerStarted = true;
                isPreparing = false;
                sendMessageToActivity("2");
                break;
            case Player.STATE_ENDED:
                // When a stream ends, code "5" is sent and the station is played again from try 1.
                attempts_to_play = 0;
                sendMessageToActivity("5");
                playAudio();
                break;
            default:
                break;
        }

    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Example: an error on try 1 calls playAudio(), which makes try 2 with MediaPlayer; an
        // error on try 4 stops everything and sends "4", so there are at most four tries.
        if (attempts_to_play < 4) {
            playAudio();
            sendMessageToActivity("1");
        } else {
            stopAudio(true);
            sendMessageToActivity("4");
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // Fires on each loading start, including during playback, so "1" may follow "2" while the
        // stream keeps playing.
        if (isLoading) {
            sendMessageToActivity("1");
        }
    }

    /*
     * To capture ICY & ID3 data
     */
    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        String meta = "";
        try {
            if (metadata != null) {
                if (metadata.length() > 0) {
                    // Only the first entry is read: the ICY title of a Shoutcast stream or the
                    // value of an ID3 text frame.
                    Metadata.Entry entry = metadata.get(0);
                    if (entry instanceof IcyInfo) {
                        IcyInfo streamInfo = (IcyInfo) metadata.get(0);
                        meta = streamInfo.title;
                    } else if (entry instanceof TextInformationFrame) {
                        TextInformationFrame streamInfo = (TextInformationFrame) metadata.get(0);
                        meta = streamInfo.value;
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the info event was not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (attempts_to_play < 4) {
            playAudio();
            sendMessageToActivity("1");
        } else {
            stopAudio(true);
            sendMessageToActivity("4");
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion()
        // afterwards.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Flags and code "2" are set before start(); if start() throws, only playerStarted is
        // cleared back.
        playerStarted = true;
        isPreparing = false;
        try {
            attempts_to_play = 0;
            sendMessageToActivity("2");
            simpleMediaPlayer.start();
        } catch (Exception ex) {
            playerStarted = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        attempts_to_play = 0;
        sendMessageToActivity("5");
        playAudio();
    }

    private boolean timer_on;
    /**
     * Static, so one countdown exists per process; as an inner-class instance it acts on the
     * service that created it.
     */
    private static ThreadSleepApp sleep_app;

    /**
     * Counts down in seconds with one-second sleeps, broadcasting the minutes left at each full
     * minute and stopping playback on the main thread at zero.
     */
    public class ThreadSleepApp extends Thread {
        // Set from the main thread and read by the countdown loop.
        private volatile int time;
        private volatile int remainder;
        private volatile boolean execute;
        private SharedPreferences sharedPref;
        private SharedPreferences.Editor editorPref;

        public ThreadSleepApp() {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            editorPref = sharedPref.edit();
        }

        public int getTime() {
            return time;
        }

        public int getRemainder() {
            return remainder;
        }

        public boolean isExecute() {
            return execute;
        }

        /**
         * Only sets fields, so a new thread must still be started; on a running thread it restarts
         * the countdown, for example 15 minutes gives remainder 900.
         */
        public void start_thread(int new_time) {
            execute = true;
            this.time = new_time;
            this.remainder = time * 60;
        }

        public void stop_thread() {
            // The run loop notices this at its next check, up to one second later, and exits.
            this.execute = false;
            this.remainder = 0;
        }

        public void refresh_timer() {
            if (isExecute()) {
                editorPref.putBoolean("pref_sleep_timer_status", true);
                // The minutes are stored as a String, while the remainder is stored as an int
                // number of seconds.
                editorPref.putString("pref_sleep_timer_value", String.valueOf(this.time));
                editorPref.putInt("pref_sleep_timer_remainder", this.remainder);

            } else {
                editorPref.putBoolean("pref_sleep_timer_status", false);
                editorPref.putString("pref_sleep_timer_value", "0");
                editorPref.putInt("pref_sleep_timer_remainder", 0);
            }
            editorPref.apply();
        }

        @Override
        public void run() {
            while (execute) {
                // Example with 15 minutes: remainder 900 sends "15", 899 to 841 send nothing, and
                // 840 sends "14"; at 0 it sends "0" before the stop branch.
                if (this.remainder % 60 == 0) {
                    sendMessageToActivity("update_remainder_sleep", "" + remainder / 60);
                    editorPref.putInt("pref_sleep_timer_remainder", this.remainder);
                    editorPref.apply();
                }
                try {
                    if (this.remainder > 0) {
                        this.remainder--;
                        Thread.sleep(1000);
                    } else {
                        editorPref.putBoolean("pref_sleep_timer_status", false);
                        editorPref.putString("pref_sleep_timer_value", "0");
                        editorPref.putInt("pref_sleep_timer_remainder", 0);
                        editorPref.apply();
                        // Playback is stopped and "player_stopped_by_sleep" sent only if something
                        // was playing or preparing at zero.
                        if (AudioPlayerService.this.isPlaying()) {
                            // The players belong to the main thread, so the stop runs there.
                            new Handler(Looper.getMainLooper()).post(() -> AudioPlayerService.this.stopAudio());
                            sendMessageToActivity("player_stopped_by_sleep");
                        }
                        this.execute = false;
                        // Also zeroes the remainder, and the break leaves the loop without another
                        // sleep.
                        this.stop_thread();
                        break;
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public void refresh_timer() {
        if (sleep_app != null) {
            sleep_app.refresh_timer();
        }
    }

    /**
     * time is in minutes, turned into seconds by start_thread().
     */
    public void sleep_timer_settings(int time) {
        /*
         * 0 = off
         */
        if (time == 0) {
            if (timer_on) {
                timer_on = false;
            }
            if (sleep_app != null) {
                sleep_app.stop_thread();

                try {
                    // Blocks the calling thread for one second so the countdown loop can see
                    // execute false before the reference is dropped.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                sleep_app = null;
            }
        } else {
            if (timer_on) {
                timer_on = true;
            }
            if (sleep_app == null) {
                sleep_app = new ThreadSleepApp();
                sleep_app.start_thread(time);
                sleep_app.start();
            } else {
                // A running thread is reused with the new time; a finished Thread cannot be
                // started again, so a new one is created instead.
                if (sleep_app.isExecute()) {
                    sleep_app.start_thread(time);
                } else {
                    sleep_app.stop_thread();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    sleep_app = new ThreadSleepApp();
                    sleep_app.start_thread(time);
                    sleep_app.start(); //start the thread
                }
            }
        }
    }

    /**
     * Binder that gives bound clients access to this service.
     */
    public class PlayerBinder extends Binder {
        /**
         * Get the current {@link AudioPlayerService}
         *
         * @return the {@link AudioPlayerService} that is currently running
         */
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * One binder per service; bound clients call getService() on it and then call this service's
     * methods directly.
     */
    private final IBinder mBinder = new PlayerBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
