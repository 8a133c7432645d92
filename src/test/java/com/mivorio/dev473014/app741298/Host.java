/*
 * Keeps one ServiceController per service class name, so every bind and start reaches the same
 * created instance. The constructor registers the audio and cache binders for bindService. serve
 * pumps the main looper and takes the intents Robolectric recorded as started, skipping those that
 * were only bound. It calls onStartCommand with a rising startId. A test must call serve after
 * anything that starts a service, or those intents stay unhandled.
 */
package com.mivorio.dev473014.app741298;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android host's part for Launch and the tests: one running instance per service class,
 * handed to the screens' bindService calls, and every started intent delivered to that instance's
 * onStartCommand, as the system would.
 */
final class Host {

    /**
     * Action of the intent registered below as bindable and marked bind-only, so binding
     * AudioService with it is not replayed as a start.
     */
    static final String AUDIO_START = "com.mivorio.dev473014.app741298.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; services are created here and never destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; these are only ever bound. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Incremented before every delivery, so onStartCommand sees ids 1, 2, 3 and so on.
     */
    private int startId;

    Host() {
        // AudioService is created first because its play action is needed for the second bindable
        // intent.
        AudioService audio = service(AudioService.class);
        Intent start = new Intent(AUDIO_START, null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        bindable(start, audio);
        // Intents with the play action also reach AudioService's binder, but they are not
        // bind-only, so starts with that action are still delivered.
        bindable(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bindable(cache, service(AudioCacheService.class));
        // FilterComparison compares action, data, type, class and categories but not extras, so
        // any started intent equal to these in those fields is skipped as well.
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
    }

    /** The running instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        // The controller stored under a name was built for that class, so the cast below holds.
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return cls.cast(controller.get());
    }

    /** Lets bindService with an intent like this one reach the service's binder. */
    void bindable(Intent intent, Service service) {
        // onBind runs once here with this intent; the binder it returns is what every matching
        // bindService receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Starts an activity as the launcher does and serves what it starts. */
    <T extends Activity> T launch(Class<T> cls) throws Exception {
        // Same intent shape as a launcher tap: MAIN with the LAUNCHER category, aimed at the
        // class.
        return launch(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, cls.getName()));
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        // setup takes the activity through create, start, resume and visible; serve then handles
        // whatever those steps started.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        serve();
        return controller.get();
    }

    /**
     * Runs the main looper and hands each started intent to its service, until half a second
     * passes with nothing new (IntentServices work on their own threads meanwhile).
     */
    void serve() throws Exception {
        // quiet resets to 0 whenever an intent is delivered, so serve returns only after five
        // passes in a row deliver nothing, which is at least about half a second of real sleep.
        for (int quiet = 0; quiet < 5; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // Drains every recorded start, including intents that onStartCommand itself starts
            // during this loop.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Intents with no component cannot be mapped to a class and are dropped, as are
                // bind-only ones.
                if (started.getComponent() != null && !bindOnly.contains(new Intent.FilterComparison(started))) {
                    Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(started, 0, ++startId);
                    quiet = 0;
                }
            }
            // Real sleep gives IntentService worker threads and the HTTP server time to progress
            // between passes.
            Thread.sleep(100);
        }
        // A final idle runs whatever the last pass posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
