package com.galrivio.aldowaysri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system for the app's services, which Robolectric does not run: it creates each service
 * that is started or bound, registers its binder, and hands it its start intents, an
 * IntentService's on the caller's thread.
 */
final class SystemHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    SystemHost() {
        // The screens bind with these intents.
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, "com.galrivio.aldowaysri.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    /** Drops a service, as the system does when it stops one. */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Destroys every service and forgets the cache files, so that nothing of one test's app, held
     * in static fields, reaches the next.
     */
    void close() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            destroy(type.asSubclass(Service.class));
        }
        for (String file : new String[] {"audio_cache.dat", "Audio152728_cache.dat", "Podcast23096_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    /** Hands the next started service its intent; false when none was started. */
    boolean deliverNext() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowApp.getNextStartedService();
        if (intent == null) {
            return false;
        }
        deliver(intent);
        return true;
    }

    void deliver(Intent intent) {
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (service instanceof IntentService && !FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs everything started until nothing is left to do. */
    void settle() {
        for (int i = 0; i < 200 && deliverNext(); i++) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
