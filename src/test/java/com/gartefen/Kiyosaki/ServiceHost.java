/*
 * One host per test keeps the single live instance of each service, keyed by class in creation
 * order. Tests call run() after every step that starts or binds, and call service() to reach an
 * instance, as PlaylistTest does to hold the playlist manager's worker.
 */
package com.gartefen.Kiyosaki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric, which only records starts and binds: it
 * creates each service once, registers the binder of each bindable one for bindService, hands every started
 * intent to onStartCommand, lets the main looper and the IntentService worker loopers run, and destroys an
 * IntentService that stopped itself once its queue is empty (the next start creates it anew, as the system does).
 * It also builds a screen's options menu as the system does (Robolectric's RoboMenu gives ABS sub-menus no item).
 * Robolectric lists each bind among the started services too, so a bind intent also reaches onStartCommand; the
 * services' START actions do nothing there.
 */
final class ServiceHost {
    /** The actions the screens bind with; Robolectric hands a binder to a bind only for an intent registered. */
    private static final String[] BIND_ACTIONS = {"com.gartefen.Kiyosaki.audio.action.START",
            "com.gartefen.Kiyosaki.audio.action.PLAY", "com.gartefen.Kiyosaki.AudioCache.action.START"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion-ordered, so run() visits services in the order they were created.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Counts across all services and is never reset, so every delivered intent gets a new id,
     * starting at 1.
     */
    private int startId;

    ServiceHost() {
        service(AudioCacheService.class); // first: AudioService binds it when it is created
        service(AudioService.class);
    }

    /** The running instance of the service, created (and its binder registered) on first use. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // buildService(...).create() calls onCreate, which may bind other services; that is
            // why the constructor creates AudioCacheService first.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(new Intent(app, cls));
            // The same binder is registered under every bind action for this class; a service
            // whose onBind returns null registers nothing.
            for (String action : BIND_ACTIONS) {
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
                }
            }
        }
        return cls.cast(service);
    }

    /** Runs until no started intent, main looper task or worker task is left. */
    void run() {
        // busy is set only by a delivered intent or a self-stopped service, and another pass then
        // follows; a pass with neither ends the loop.
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Started intents must name a component, since the class is found from it.
                Class<? extends Service> cls = serviceClass(intent.getComponent());
                // Flags 0 and a new startId, the way IntentService's own stopSelf(startId) tells
                // its last start apart from older ones.
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            // A copy, because services are removed inside the loop and removing while iterating
            // the map itself would throw.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Runs the queued onHandleIntent work on the worker thread's looper.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        // Removed before onDestroy, so the next start or service() call creates a
                        // new instance.
                        services.remove(service.getClass());
                        service.onDestroy();
                        busy = true;
                    }
                }
            }
        }
    }

    /** Lets time pass on the main looper (playback, timers), then runs what that started. */
    void runFor(Duration duration) {
        // Moves the main looper's clock forward and runs what falls due, then delivers anything
        // that started.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    static Menu optionsMenu(Activity screen) {
        // The framework's own menu class; each call builds a new menu, so items taken from an
        // earlier call do not see later changes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            // An unknown class name fails the test as an IllegalStateException.
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // The same private field PlaylistTest reads to hold the worker.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
