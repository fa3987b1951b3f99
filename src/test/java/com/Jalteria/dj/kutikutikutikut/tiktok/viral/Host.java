package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: hands each intent the app starts to its service (one
 * instance a class, as a running service), and delivers local broadcasts on the main looper.
 */
final class Host {
    /**
     * One instance per service class name, kept across starts so that a later intent reaches the
     * already created service, as it would a running service.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Never reset, so start ids keep growing across tests.
     */
    private static int startId;

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the services and the broadcast receivers of an earlier test. */
    static void reset() throws Exception {
        services.clear();
        // Clearing the library's private singleton field makes the next getInstance build a fresh
        // manager, so receivers registered by an earlier test are gone.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Service start(Intent intent) {
        // The intent must name a component; the service is found by its class name.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Called on every start, the first one included, since create() only runs onCreate.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Starts the services the app asked for and idles the main looper until done holds. */
    static void runUntil(BooleanSupplier done) {
        // Ten seconds of wall-clock time; past that the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Drain every queued start before idling, since a service may start others.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time to finish and post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts
        // carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs until a broadcast of the action is received, and gives it. */
    static Intent await(List<Intent> received, String action) {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Removing the match makes a later await for the same action wait for the next
                    // one; returning at once keeps the for-each from going on after the removal.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
