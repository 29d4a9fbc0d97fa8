package com.garvaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric: it creates each service once, starts every
 * intent the app starts, hands out the binders of the bound services and waits for the workers.
 * Every track plays for three seconds on Robolectric's media player.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private int startId;

    AppHost() {
        // A new process starts with a new broadcast manager: screens of earlier tests hear nothing.
        try {
            // Clearing the support library's singleton forces a new manager, so receivers
            // registered by earlier tests are dropped. A renamed field fails the test here.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Duration 3000 ms, no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // Created first because their onBind supplies the binders registered below.
        audioService = (AudioService) service(AudioService.class);
        cacheService = (AudioCacheService) service(AudioCacheService.class);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Only bind intents equal to these, in action and class, get the AudioService binder. Both
        // actions share one binder.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.garvaro.audio.action." + action, null, app, AudioService.class),
                    audio, audioService.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * One instance per class, so starts and binds reach the same object.
     */
    Service service(Class<?> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = (Service) Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /** Runs every started intent, and what they start in turn, until nothing is left to do. */
    void run() {
        // The cap turns services that keep starting each other into a failure instead of an
        // endless loop.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()));
                    // Robolectric also records bindService intents; the cache service's carries no
                    // action, and a bind does not start a service.
                    if (intent.getAction() != null || service instanceof IntentService) {
                        // startId counts across all services, starting at 1.
                        service.onStartCommand(intent, 0, ++startId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Started intents are all dispatched before any worker looper runs.
                continue;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper. Idling it runs
                    // onHandleIntent here.
                    shadowOf(workerLooper(service)).idle();
                }
            }
            // Delivers what the workers posted, such as local broadcasts, before checking for new
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
            // peek leaves the intent queued for the next round.
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the services did not settle");
    }

    /** Runs the services and the main thread until the condition holds (five seconds at most). */
    void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock time. run() itself may fail sooner when the services do not settle.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Gives threads outside the loopers time to post their results.
            Thread.sleep(10);
        }
    }

    private static Looper workerLooper(Service service) {
        try {
            // IntentService's private looper field. A renamed field fails the test here.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
