/*
 * Opens AudioPlayerActivity under Robolectric, runs the services it started, prints the first
 * child's text and each listed row, and saves a rendered PNG of the window.
 */
package com.bririvia.saifnabeel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts AudioPlayerActivity with Robolectric as its Android host and prints the tracks it lists:
 * mvn -q test -Dtest=StartApp (it also draws the screen to target/screen.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        // Runs the services the activity queued, and any they start, before the views are read.
        Host.runStartedServices();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The layout is read by position: child 0 must be a TextView and child 2 the RecyclerView.
        ViewGroup screen = (ViewGroup) root.getChildAt(0);
        System.out.println(((TextView) screen.getChildAt(0)).getText());
        RecyclerView list = (RecyclerView) screen.getChildAt(2);
        // Lets main-looper work due within 100 ms run so the list has laid out its rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative, so the target directory must exist in the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
