/*
 * Drives the app inside Robolectric the way a device would. The start test launches the main
 * activity and runs the main looper until the list has rows. It then prints the visible texts and
 * saves a PNG of the window. startRequestedServices plays the system's part for startService
 * calls, and service() hands tests the running instance. runUntil combines looper idling and
 * service starts in one polling loop, which is why tests wait through it rather than idling the
 * looper alone.
 */
package com.brabevia.songsofmaherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app's start under Robolectric, the host: launches the launcher activity, does the system's
 * part of starting each service that the app asks for, prints the texts on the screen and writes
 * it to target/audio-screen.png. The tests use it as the host too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** One instance a service, as on a device: a later start of it goes to the same one. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Builds (once) and starts each service that the app asked the system for. */
    @SuppressWarnings("unchecked")
    public void startRequestedServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so the loop ends once every queued
        // start has been handled, including starts queued by services started in this loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Needs explicit intents: the component's class name is both the map key and the class
            // that gets loaded.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // create runs onCreate only when a service is first asked for; later starts skip
                // it, as they do for a running service on a device.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // The start id is the number of services built so far, not a per-service count: after
            // two services exist, every start of either gets id 2.
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** The instance of the service that was started, or null. */
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Returns null for a service never started through startRequestedServices, which tests use
        // to prove that something was not started.
        return controller != null ? type.cast(controller.get()) : null;
    }

    /** Runs the main looper and the requested services until done answers true; false after 20 s. */
    public boolean runUntil(Callable<Boolean> done) throws Exception {
        // Each round idles the main looper, starts queued services and checks done, then sleeps 10
        // ms so background threads can progress; the 20 s bound is wall time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starting services after idling lets a startService posted from a main-thread
            // callback be served in the same round.
            startRequestedServices();
            // done runs on the test thread right after idling, so it can read views and other
            // main-thread state.
            if (done.call())
                return true;
        }
        // A timeout is not an error here; callers decide, either with assertTrue or by looking at
        // what they waited for.
        return false;
    }

    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views get laid out.
        final Audio439067 audio = Robolectric.buildActivity(Audio439067.class).setup().get();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for child views rather than adapter rows, so the list has laid out items
                // before the screen is drawn.
                return audio.getListView().getChildCount() > 0;
            }
        });
        View screen = audio.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, whose target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/audio-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/audio-screen.png");
    }

    private static void printTexts(View view) {
        // Only shown text views are printed, depth first in child order, so hidden parts of the
        // layout stay out of the output.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
