/*
 * Stands in for Android under Robolectric while the SDK runs. The constructor resets the SDK's
 * static singletons, starts the rules and ad stub servers and publishes their URLs as system
 * properties. It also grants location and storage permissions, builds the BLE service ahead so
 * binding returns its binder, sets a last-known location and adds an accelerometer. pump turns the
 * start and stop intents the app sends into created, started and destroyed services, repeating
 * until the looper and both queues are empty. waitFor repeats pump with real sleeps. moveTo
 * advances the looper clock, sends an accelerometer event and then GPS and network fixes.
 */
package showcase.adplay.com.adplayshowcase;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import au.com.melmeren.point.beacon.BlueDotBLEService;
import stubs.StubServers;

/**
 * Does under Robolectric what Android would do for the app: creates, starts, binds and destroys
 * its services as it asks, and runs the main looper; starts the stub servers and points the app at
 * them. Used by the tests and by the start command (StartApp).
 */
public class Host {
    /**
     * System property key for the rules server URL. A test may set it again to redirect the app to
     * another server.
     */
    public static final String RULES_URL = "au.com.melmeren.point.RULES_URL";
    /** Near the expo of stubs/rules.json, about 400 m north of the AdPlay stall. */
    public static final double START_LAT = -37.8100, START_LNG = 144.9631;

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServers.RulesServer rules;
    public final StubServers.AdPlayServer adPlay;
    /**
     * One controller per service class: pump adds and removes entries, service reads them, and the
     * constructor adds the BLE service.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** The device's accelerometer, which senses its moves. */
    public final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Shared by all services and pre-incremented, so the first start id is 1.
     */
    private int startId;

    public Host() throws IOException {
        this("1.9.5");
    }

    /**
     * rulesVersion: the protocol version that the rules stub answers with.
     */
    public Host(String rulesVersion) throws IOException {
        // The reset comes first, so nothing the constructor triggers can reach a previous test's
        // singletons.
        resetSdk();
        rules = new StubServers.RulesServer(0, new File("stubs/rules.json"), rulesVersion);
        adPlay = new StubServers.AdPlayServer(0);
        System.setProperty(RULES_URL, rules.url());
        System.setProperty("adplay.base.url", adPlay.url());
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The BLE service is created here rather than by pump, because binding needs its binder
        // registered before the app calls bindService.
        ServiceController<BlueDotBLEService> ble = Robolectric.buildService(BlueDotBLEService.class).create();
        running.put(BlueDotBLEService.class, ble);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BlueDotBLEService.class),
                ble.get().onBind(new Intent(app, BlueDotBLEService.class)));
        setLastKnown(START_LAT, START_LNG);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /**
     * Stops only the stub servers; services are left to the caller's stopPointService and pump.
     */
    public void close() {
        rules.stop();
        adPlay.stop();
    }

    /**
     * The SDK keeps singletons in statics; each test's application gets new ones.
     */
    static void resetSdk() {
        String engine = "au.com.melmeren.point.net.engine.";
        for (String name : new String[]{"ServiceManager", "PointEngine", "PointService", "ControlEngine", "ZoneManager",
                "GeofenceChecker", "GlobalValueStore", "AuthenticationStore", "SdkSettings", "SdkPreferences", "SdkContainer",
                "BeaconRepository", "FenceChangeTimestamp", "MotionSensor", "OrientationTracker", "SessionMonitor", "LocationUploader"}) {
            // Any class or field missing from this list makes setStatic throw
            // IllegalStateException.
            setStatic(engine + name, "instance", null);
        }
        setStatic(engine + "ServiceManager", "_context", null);
        setStatic(engine + "ServiceManager", "service", null);
        setStatic(engine + "BlueDotPointService", "isStarted", false);
        setStatic(engine + "BlueDotPointService", "isSticky", false);
        try {
            // LocationHistory keeps its instance and only lastSpeed is cleared. If that instance
            // were null, setField would throw on getClass.
            Field history = Class.forName(engine + "LocationHistory").getDeclaredField("instance");
            history.setAccessible(true);
            setField(history.get(null), "lastSpeed", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getField(Object target, String field) {
        try {
            // Only fields declared on the runtime class itself are found. An inherited field
            // throws IllegalStateException.
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        // Returns null for a class that is not running. The cast is unchecked, so a wrong class
        // argument fails only at the caller.
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs what is due on the main looper, and the services that were started or stopped.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean again = true;
        while (again) {
            // Idling runs due tasks, which may start or stop services. The loop runs again until a
            // pass sees neither.
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                again = true;
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    ServiceController<? extends Service> controller = running.get(cls);
                    if (controller == null) {
                        // A class is created only once. Later start intents for it reuse the
                        // controller and only run startCommand with the new intent and id.
                        controller = Robolectric.buildService(cls, started).create();
                        running.put(cls, controller);
                        System.out.println("Host: " + cls.getSimpleName() + " created");
                    }
                    controller.withIntent(started).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Intent stopped;
            while ((stopped = shadowApp.getNextStoppedService()) != null) {
                again = true;
                // Iterating over a copy of the keys lets entries be removed during the loop.
                // Services are matched by class name and destroyed.
                for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
                    if (cls.getName().equals(stopped.getComponent().getClassName())) running.remove(cls).destroy();
                }
            }
        }
    }

    /**
     * Pumps until the condition holds; false after timeout.
     */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The pump runs before each check, so a true condition is seen at least once even with
            // a zero timeout. A check that succeeds after the deadline still returns true.
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The 20 ms real sleep lets background threads, such as the stub servers and
                // network tasks, make progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Lets the main looper's clock run on by the given time, pumping on the way.
     */
    public void runFor(Duration time) {
        // Moves the main looper's clock forward and runs the tasks that fall due. The pump then
        // handles the services they started or stopped.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pump();
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLastKnown(double lat, double lng) {
        // Only the passive provider gets the last-known location.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, lat, lng));
    }

    public static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Every fix has 10 m accuracy, the current wall-clock time, and elapsed realtime from
        // Robolectric's SystemClock.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The accelerometer senses a move.
     */
    public void accelerate(float z) {
        // Every event carries the same timestamp, 1, and acceleration only on z.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, z}).setTimestamp(1).build());
    }

    /**
     * A fix from the GPS and the network providers, as the device moves to lat, lng, 11 s after
     * the last one (LOW mode takes one fix in 10 s); the accelerometer senses the move first.
     */
    public void moveTo(double lat, double lng) {
        moveTo(lat, lng, fix -> { });
    }

    /**
     * The same, with each fix adjusted first (its time, its speed).
     */
    public void moveTo(double lat, double lng, Consumer<Location> adjust) {
        // The 11 s advance and the accelerometer event both come before the fixes. The adjuster
        // runs on each fix, so a time set by fixAt applies to both providers.
        runFor(Duration.ofSeconds(11));
        accelerate(11f);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = fix(provider, lat, lng);
            adjust.accept(fix);
            shadowOf(locationManager()).simulateLocation(fix);
        }
        pump();
    }
}
