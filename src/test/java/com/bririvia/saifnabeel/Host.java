/*
 * Acts as the Android system for Robolectric tests: it starts services as the platform would,
 * drains the application's queue of started services, and gathers local broadcasts into lists. The
 * LocalBroadcastManager singleton is shared across tests, so reset goes before record. A recorded
 * list fills only after idle runs the main looper.
 */
package com.bririvia.saifnabeel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: runs the services the app starts and records local
 * broadcasts.
 */
final class Host {
    private Host() {
    }

    /** Drops the LocalBroadcastManager of an earlier test, with its receivers. */
    static void reset() throws ReflectiveOperationException {
        // Clearing the static singleton makes the next getInstance build a fresh manager, so
        // receivers registered by an earlier test no longer get broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs pending main-looper tasks; LocalBroadcastManager delivers sendBroadcast there, so
        // recorded lists stay empty until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one request as Android would: an IntentService handles it, other services start. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T run(Class<T> type, Intent intent) {
        T service;
        // An IntentService gets onHandleIntent on this thread through handleIntent; any other
        // service gets onStartCommand with flags 0 and start id 1.
        if (IntentService.class.isAssignableFrom(type)) {
            service = (T) Robolectric.buildIntentService((Class<IntentService>) type, intent)
                    .create().handleIntent().get();
        } else {
            service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        }
        idle();
        return service;
    }

    /** Runs every service started so far, and those that they start, in order. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Each request is popped from the queue; services run here may queue more, and the loop
        // keeps going until none remain. Every request must name a component class.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        }
    }

    /** The next started service request for the given class; others before it are dropped. */
    static Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        // Reached once the queue is empty, so every request seen on the way is gone.
        throw new AssertionError("No request for " + type.getSimpleName());
    }

    /** Every local broadcast with one of these actions, from now on. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // With DEFAULT in the filter, broadcasts carrying that category match too; ones with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list grows as broadcasts arrive; the receiver stays registered until reset.
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
