package com.soldelia.radiokpop;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soldelia.baseradio.activities.SplashScreenActivity;

// Note: this is a technical activity only, to launch SplashScreenActivity

public class MainActivity extends AppCompatActivity {
    /**
     * Entry activity that only forwards the user to SplashScreenActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling finish first removes this activity from the back stack, so Back does not return
        // to it.
        finish();
        startActivity(new Intent(this, SplashScreenActivity.class));
    }
}
