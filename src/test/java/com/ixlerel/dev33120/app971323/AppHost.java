/*
 * Plays the system's part for services under Robolectric. The constructor resets
 * LocalBroadcastManager, installs decode as MediaPlayer's media info provider and creates every
 * bindable service in the manifest; running then maps each class name to its one live instance.
 * idle moves Robolectric's queues of started and stopped services into those instances and runs
 * the main looper, repeating until a pass finds nothing, and waitFor calls idle in a loop. Create
 * the host before the app binds, because a binder is registered only when its service instance is
 * created.
 */
package com.ixlerel.dev33120.app971323;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android host that Robolectric leaves out, and no more: it creates each
 * service of the manifest that the app binds or starts, hands the bound ones' binders to their
 * connections, delivers started intents to onStartCommand, destroys services that stop, runs
 * the main looper, and tells MediaPlayer what its data sources hold, as a device would decode them.
 */
public final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, with at most one instance per class.
     */
    private final Map<String, Service> running = new HashMap<String, Service>();
    /**
     * The last start id delivered to each service, which stoppedBySelf compares with the id passed
     * to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    /**
     * One counter for all services, beginning at 1 and only growing, so 0 never names a start.
     */
    private int startId;

    /** Creates the bindable services of the manifest and registers their binders for bindService. */
    public AppHost() throws Exception {
        // Each host is a new run of the app: LocalBroadcastManager is a process-wide singleton, so
        // the services of an earlier run (an earlier test) must not hear this run's broadcasts.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance builds a fresh
        // manager.
        localBroadcasts.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::decode);
        // A device has its external storage mounted; Robolectric starts with it removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null)
            return;
        for (ServiceInfo service : info.services) {
            // Only bindable services are created here; a service that is only started is created
            // at its first start in idle.
            if (isBindable(Class.forName(service.name))) {
                ComponentName component = new ComponentName(app, service.name);
                service(component, new Intent().setComponent(component));
            }
        }
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> type) {
        // Gives null for a class that was never created or was destroyed, because casting null
        // yields null.
        return type.cast(running.get(type.getName()));
    }

    /** Delivers what the app started or stopped and runs the main looper until nothing is left. */
    public void idle() {
        // The loop repeats because running the looper can queue more starts or stops, and a
        // delivered start can post more looper work.
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // The id is recorded before onStartCommand, so a stopSelf(startId) made inside it
                // already matches the latest start.
                lastStartIds.put(intent.getComponent().getClassName(), ++startId);
                service(intent.getComponent(), intent).onStartCommand(intent, 0, startId);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy = true;
                destroy(intent.getComponent().getClassName());
            }
            // Iterates over a copy because destroy removes entries and may add them back.
            for (Map.Entry<String, Service> entry : new HashMap<String, Service>(running).entrySet()) {
                if (stoppedBySelf(entry.getKey(), entry.getValue()))
                    destroy(entry.getKey());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds; fails after the timeout. */
    public void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            // The short sleep lets worker threads such as downloads make progress between polls.
            Thread.sleep(10);
        }
    }

    private Service service(ComponentName component, Intent intent) {
        Service service = running.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                // create() runs onCreate with the intent that first reached the service, so
                // onCreate always comes before the first onStartCommand.
                service = Robolectric.buildService(type, intent).create().get();
                running.put(component.getClassName(), service);
                if (isBindable(type))
                    register(component, service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No service " + component, e);
            }
        }
        return service;
    }

    private static boolean isBindable(Class<?> type) throws ReflectiveOperationException {
        // getMethod finds the most-derived public onBind. A class that inherits onBind unchanged
        // from Service or IntentService counts as not bindable, and one that overrides it counts
        // as bindable.
        Class<?> declaring = type.getMethod("onBind", Intent.class).getDeclaringClass();
        return declaring != Service.class && declaring != IntentService.class;
    }

    /** Hands binds of the service, by its intent's action and component as Robolectric matches them, this instance's binder. */
    private void register(ComponentName component, Service service) throws ReflectiveOperationException {
        Intent intent = new Intent().setComponent(component);
        // onBind is called once per instance, and every matching bind then receives this same
        // binder.
        IBinder binder = service.onBind(intent);
        // Public static String fields whose value contains ".action." are taken as the service's
        // actions, so a bind made with an action intent, as AudioCacheTest does with START, also
        // finds the binder.
        for (Field field : service.getClass().getFields()) {
            if (field.getType() == String.class && Modifier.isStatic(field.getModifiers())
                    && String.valueOf(field.get(null)).contains(".action.")) {
                Intent bind = new Intent((String) field.get(null)).setComponent(component);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
            }
        }
        // The bare component intent covers binds made with an explicit class and no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /** As Android does, stopSelf(id) stops the service only when id is its latest start. */
    private boolean stoppedBySelf(String className, Service service) {
        if (!shadowOf(service).isStoppedBySelf())
            return false;
        // An id of 0 means stopSelf was called without an id, which always stops. For example,
        // after starts 3 and 5, stopSelf(3) keeps the service running while stopSelf(5) stops it.
        int id = Math.max(shadowOf(service).getStopSelfId(), shadowOf(service).getStopSelfResultId());
        Integer last = lastStartIds.get(className);
        return id == 0 || last == null || id == last;
    }

    /** As on Android, a stopped service that clients are still bound to lives on until they unbind. */
    private void destroy(String className) {
        Service service = running.get(className);
        if (service == null)
            return;
        try {
            // Any bound connection in the app keeps a bindable service alive, not only a
            // connection to this service.
            if (isBindable(service.getClass()) && !shadowOf(app).getBoundServiceConnections().isEmpty())
                return;
            running.remove(className);
            service.onDestroy();
            // The next bind (BIND_AUTO_CREATE) and starts reach a new instance; Robolectric hands out the binder registered when bindService is called
            if (isBindable(service.getClass()))
                service(new ComponentName(app, className), new Intent().setClassName(app, className));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The media info of a WAV file or download: its real duration. Anything else can't be decoded
     * and gives null, which makes setDataSource fail as on a device.
     */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            // Robolectric keeps the location given to setDataSource in this private field.
            String location = (String) field.get(source);
            InputStream in = location.startsWith("http://") || location.startsWith("https://")
                    ? new URL(location).openStream() : new FileInputStream(location.replaceFirst("^file://", ""));
            try (DataInputStream data = new DataInputStream(in)) {
                byte[] riff = new byte[12];
                data.readFully(riff);
                // Reads the 12-byte header: "RIFF", a 4-byte size, then "WAVE". The (?s) flag lets
                // the size bytes match any value, including newline bytes.
                if (!new String(riff, StandardCharsets.US_ASCII).matches("(?s)RIFF....WAVE"))
                    return null;
                int byteRate = 0;
                while (true) {
                    byte[] id = new byte[4];
                    data.readFully(id);
                    // WAV sizes are little-endian while DataInputStream reads big-endian, hence
                    // the byte reversal.
                    int size = Integer.reverseBytes(data.readInt());
                    String chunk = new String(id, StandardCharsets.US_ASCII);
                    if (chunk.equals("data"))
                        return byteRate > 0 ? new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0) : null;
                    // Chunks are padded to an even length, so an odd size reads one extra byte.
                    byte[] body = new byte[size + (size & 1)];
                    data.readFully(body);
                    if (chunk.equals("fmt "))
                        byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                }
            }
        } catch (Exception e) {
            // Any failure, including a stream that ends before a data chunk, counts as
            // undecodable.
            return null;
        }
    }
}
