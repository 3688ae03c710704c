/*
 * Shows a web search for a song name passed in the launching intent, inside an embedded WebView,
 * with a loading dialog and a Firebase analytics event for each page start. onCreate builds the
 * search URL from a string resource template, loads it, and registers a local broadcast receiver
 * that closes the screen on a "close_activity" message; onDestroy removes that receiver and the
 * dialog. The inner WebViewClient shows the dialog when a page starts and hides it when the page
 * finishes or five seconds later through closeDialogHandler. On a load error it swaps in a bundled
 * error page with a retry-or-exit prompt. Every resource is looked up by name at run time through
 * getIdentifier and the package name.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;

@SuppressWarnings("deprecation")
public class BrowserActivity extends AppCompatActivity {

    private WebView browser;
    private BroadcastReceiver receiver_activity;
    /**
     * Full search URL built in onCreate; the retry button reloads it and onBackPressed compares
     * against it to detect the start page.
     */
    private String page_url;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LinearLayout layout_ads;

    /**
     * Cached in onCreate because every layout, id, string and menu here is found by name with
     * getIdentifier; they must be set before start_dialog or any lookup runs.
     */
    private Resources resources;
    private String packageName;
    private String[] external_links;

    /**
     * Built by start_dialog and reused for every page load; the closing handler and onDestroy both
     * check it for null.
     */
    private ProgressDialog dialog;
    /**
     * Handles the delayed message with what 0 posted by onPageStarted, dismissing the loading
     * dialog if it is still up, so it closes even when onPageFinished does not dismiss it.
     */
    private Handler closeDialogHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (dialog != null)
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources= getResources();
        packageName= getPackageName();

        // Lets the window draw behind the status and navigation bars; without the padding set by
        // the listener below, the page would sit under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(resources.getIdentifier("activity_browser", "layout", packageName));
        // Aplicar insets para que el contenido no quede bajo status/nav bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(resources.getIdentifier("browser_wrapper","id",packageName)), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returning CONSUMED keeps the insets from reaching child views, so only the wrapper
            // is padded and the web view is not padded twice.
            return WindowInsetsCompat.CONSUMED;
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //start progress bar progressDialog
        start_dialog();

        //get all external links
        external_links = resources.getStringArray(resources.getIdentifier("external_links","array",packageName));

        //create web url
        String search_name = null;
        // Any failure reading the extra, such as an intent with no extras, leaves search_name
        // null, and the screen then closes before any web view setup.
        try { search_name = getIntent().getExtras().getString("song_name"); } catch (Exception ex) {}
        if(search_name==null) { finish(); return; }
        // The name is URL-encoded to fit a URL query string, so "bob marley" becomes "bob+marley"
        // and "&", "#", "?" or "%" in it stay part of the name.
        try { search_name = URLEncoder.encode(search_name, "UTF-8"); } catch (Exception ex) {}

        // The search_url template must contain the #replace_string# marker; without it the replace
        // below leaves the URL unchanged and no name is sent.
        page_url = getString(resources.getIdentifier("search_url","string",packageName));
        // Every "#replace_string#" in the template is replaced, as plain text, by the name plus
        // "&nota=1&". With "bob+marley" the URL gets "bob+marley&nota=1&".
        page_url = page_url.replace("#replace_string#", search_name + "&nota=1&");

        //init the web view
        browser = findViewById(resources.getIdentifier("webView1","id",packageName));
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Setting a WebViewClient keeps link navigation inside this WebView, and MyBrowser drives
        // the loading dialog and the error page.
        browser.setWebViewClient(new MyBrowser());

        //load the web page
        browser.loadUrl(page_url);
        if(browser.canGoBack()) { }

        //create the broadcast receiver
        receiver_activity= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "message" extra picks the action; only close_activity is handled, any other
                // value is ignored.
                String action= intent.getStringExtra("message");
                switch(action) {
                    case "close_activity":
                        finish();
                        break;
                }
            }
        };

        //register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_activity,
                new IntentFilter("stations_activity"));

        //update the action bar icon
        try {
            // The up arrow shown here is handled in onOptionsItemSelected through
            // android.R.id.home, which finishes the screen.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //close the loading dialog and its pending fallback
        closeDialogHandler.removeMessages(0);
        // Removing the pending message first and then dismissing keeps a showing dialog from
        // outliving the activity window.
        if (dialog != null) dialog.dismiss();
        //unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(resources.getIdentifier("browser_menu", "menu", packageName), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The close_browser menu item and the up arrow both just finish this screen; other items
        // go to the superclass.
        if(item.getItemId() == resources.getIdentifier("close_browser","id",packageName)) {
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //*****************************************************
    // interface methods

    private class MyBrowser extends WebViewClient {
        /**
         * PAGE_STARTED is both the state marker and the item_id value sent to analytics.
         */
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;

        /**
         * Set by onPageStarted and checked by onPageFinished before it hides the dialog.
         */
        private int webViewPreviousState;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            //start loading dialog
            webViewPreviousState = PAGE_STARTED;

            //track link click
            add_tracking(PAGE_STARTED,url);

            //show progressDialog
            if (dialog == null) {
                // Rebuilds the dialog if none exists; start_dialog only builds it, so it is shown
                // just below.
                start_dialog();
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            //close dialog, 5 seconds after the latest page started
            closeDialogHandler.removeMessages(0);
            // Each page start replaces the pending close message, so with a redirect chain the
            // dialog closes 5000 ms after the last start, e.g. starts at 0 s and 2 s close it at 7
            // s, unless onPageFinished closes it first.
            closeDialogHandler.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            //close loading dialog
            if ((webViewPreviousState == PAGE_STARTED) && (dialog != null)) {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

            //load no internet page
            browser.loadUrl("file:///android_asset/Page_Not_found.html");

            //show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            // The prompt cannot be cancelled, so the user must choose: retry reloads page_url,
            // while exit kills the whole app process, not just this screen.
            builder.setMessage(getString(resources.getIdentifier("internet_required","string",packageName))).setCancelable(false).setPositiveButton(getString(resources.getIdentifier("try_again","string",packageName)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //reload original url
                    browser.loadUrl(page_url);
                }
            }).setNegativeButton(getString(resources.getIdentifier("exit","string",packageName)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //close application
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history while it has any; otherwise the key goes to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The screen closes when there is no URL, it is showing the start search URL, or there is
        // no page history to go back to (a redirected search leaves none). Otherwise this override
        // returns without calling super, so the press is not passed on.
        if ((browser.getUrl()==null) || page_url.equals(browser.getUrl()) || !browser.canGoBack()){
            finish();
        }
    }

    //****************************************************************
    public void add_tracking(int position,String title){
        //analytics fire base
        Bundle bundle = new Bundle();
        // Logs a Firebase select_content event with position as item_id and title as item_name, so
        // each page start records its URL under item_id "1".
        bundle.putString("location", "browser activity");
        bundle.putString("item_category", "ui_action");
        bundle.putString("origin", "open browser");
        bundle.putString("item_id", String.valueOf(position));
        bundle.putString("item_name", title);
        bundle.putString("content_type", "search song name");
        mFirebaseAnalytics.logEvent("select_content", bundle);
    }

    //********************************************************
    /////////////////////////////// dialog methods
    //********************************************************

    public void start_dialog(){
        // Only builds the non-cancelable dialog; callers must show it, and onPageStarted does so
        // for each load.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(resources.getIdentifier("loading","string",packageName)));
        dialog.setCancelable(false);
    }
}
