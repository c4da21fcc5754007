package com.bririvia.saifnabeel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioPlayerActivity with Robolectric as its Android host and prints the tracks it lists:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        Host.runStartedServices();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) root.getChildAt(0);
        System.out.println(((TextView) screen.getChildAt(0)).getText());
        RecyclerView list = (RecyclerView) screen.getChildAt(2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
