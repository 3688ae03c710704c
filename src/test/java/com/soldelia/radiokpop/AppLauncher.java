package com.soldelia.radiokpop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soldelia.baseradio.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its users do, from the launcher activity, against the station server:
 * prints the visible text of the screen it reaches (and of a dialog over it) and writes its picture
 * to target/screen.png. With -Dlaunch.station=NAME it then taps that station, as a person would.
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity screen = host.launch();
        // "launch.seconds" defaults to 8, so the app runs 8000 ms before the screen is read.
        host.run(Long.getLong("launch.seconds", 8) * 1000);
        String station = System.getProperty("launch.station");
        if (station != null) {
            // Taps that station's row, as a person would, and lets it play.
            ListView rows = findList(screen.getWindow().getDecorView());
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (station.equals(((Station) rows.getAdapter().getItem(i)).getName())) {
                    // A fresh row view is built for the click because the visible rows may be
                    // recycled.
                    rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                }
            }
            host.run(Long.getLong("launch.seconds", 8) * 1000);
        }
        screen = host.top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing and owned by the top screen is printed, not one left from an
        // earlier screen.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            System.out.println("== dialog");
            System.out.println(Host.visibleText(dialog.getWindow().getDecorView()));
        }
        View root = screen.getWindow().getDecorView().getRootView();
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.println(Host.visibleText(root));

        // createBitmap throws on a zero width or height, so the root must already have been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** The station list of the page shown (the one visible on screen). */
    private static ListView findList(View view) {
        // getGlobalVisibleRect is false for a list clipped entirely off screen, which skips the
        // pager's other pages.
        if (view instanceof ListView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
