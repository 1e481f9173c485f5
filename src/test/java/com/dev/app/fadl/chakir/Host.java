/*
 * Stands in for the Android system in Robolectric tests. launch readies the environment, creates
 * one AudioService and one AudioCacheService kept in static fields, and registers their binders so
 * the app's bindService calls reach those same objects. It then starts the chosen screen and runs
 * the services it started. runServices empties the started-service queue, sending each intent to
 * one of the two static services or to a new intent service instance, which runIntentService
 * drives the way Android would.
 */
package com.dev.app.fadl.chakir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of Android that Robolectric leaves to a test: launches a screen as the launcher
 * would, creates the services the app binds to, and runs each service the app starts.
 */
final class Host {
    /**
     * Set by launch; runServices gives start intents to these same instances, so bound and started
     * calls reach one object.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    private Host() {
    }

    /** Launches the named screen, or the launcher's entry when the name is null or empty. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> ActivityController<A> launch(String screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run at once on the calling thread, so their results exist by the time setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the cache map stored under the service's file name so a launch never sees an
        // earlier test's cache.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder each service returns from onBind is what the app receives when it binds to
        // that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Binding to the cache service is matched on this START intent, and returns the cache
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (screen == null || screen.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Uses the first launcher activity in the app's package; it fails with an exception if
            // there is none.
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(app, entry.activityInfo.name);
        } else {
            // A non-empty name is taken relative to the app's package, so "Main" becomes the
            // package name plus ".Main".
            intent.setClassName(app, app.getPackageName() + "." + screen);
        }
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        // Services started while the screen was set up are run before the controller is returned.
        runServices();
        return controller;
    }

    /** Hands each intent the app started to its service, until no service is left to start. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs posted work first, since it may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent, and services started while one is handled
        // join the same queue, so the loop ends only when nothing is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(i, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(i, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                runIntentService(Robolectric.buildIntentService((Class<? extends IntentService>) type, i).create().get(), i);
            }
            // Idling after each intent delivers that service's broadcasts before the next intent
            // is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs an intent service as Android does: every intent that waits for it reaches its
     * onStartCommand on the main thread, then its worker handles them in order.
     */
    private static void runIntentService(IntentService service, Intent first) {
        Application app = RuntimeEnvironment.getApplication();
        // Reads IntentService's own worker looper by reflection.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // With the worker paused, onStartCommand only queues work, so every waiting intent can be
        // queued before any of them is handled.
        shadowOf(worker).pause();
        service.onStartCommand(first, 0, 1);
        // Takes only queued intents for this same service class, stopping at the first one for
        // another class.
        for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null
                && i.getComponent().getClassName().equals(service.getClass().getName()); ) {
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
        // Runs the queued intents through onHandleIntent, in the order they were queued.
        shadowOf(worker).idle();
        service.onDestroy();
    }
}
