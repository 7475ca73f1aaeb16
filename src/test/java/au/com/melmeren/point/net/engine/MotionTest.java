/*
 * Checks how the point service handles a stationary stop and restart on motion, device idle mode,
 * fix uploads, the speed sent with rule requests, the fallback provider and the diagnostics log.
 * Each test starts the SDK through MainActivity and waits for the first rule update. Close waits
 * out any rule download before stopping, so its answer cannot reach the next test.
 */
package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private static final String FALLBACK = "au.com.melmeren.point.FALLBACK_ENABLED";
    private Host host;
    private ServiceManager manager;
    private final Recorder recorder = new Recorder();

    private PointService start() throws Exception {
        // Keeps a host the test made itself, so a test can change the served rules before the SDK
        // starts.
        host = host == null ? new Host() : host;
        manager = ServiceManager.getInstance(host.app);
        manager.addBlueDotPointServiceStatusListener(recorder);
        manager.subscribeForApplicationNotification(recorder);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.waitFor(() -> recorder.zones != null, 15000));
        return PointService.getInstance(host.app);
    }

    @After
    public void close() {
        Recorder.awaitDownloads(host);
        // Cleared in every test, so a fallback test cannot leak the property into the next one.
        System.clearProperty(FALLBACK);
        manager.stopPointService();
        host.pump();
        host.close();
    }

    @Test
    public void motionAfterAStationaryStopRestartsTracking() throws Exception {
        PointService service = start();
        // One run of PeriodicTask right after start stops tracking, and no location listener
        // remains.
        new PeriodicTask(service).run();
        assertFalse(service.trackingActive);
        assertTrue(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
        host.accelerate(9.81f);
        // Two acceleration readings resume tracking in LOW mode and register location updates
        // again.
        host.accelerate(11f);
        assertTrue(service.trackingActive);
        assertTrue(service.isInMode(Mode.LOW));
        assertFalse(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deviceIdleStopsTrackingAndWakingResumesIt() throws Exception {
        PointService service = start();
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsDeviceIdleMode(true);
        // The shadowed idle flag is set before each broadcast, and pump delivers the broadcast
        // before the check.
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        host.pump();
        assertFalse(service.trackingActive);
        shadowOf(power).setIsDeviceIdleMode(false);
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        host.pump();
        assertTrue(service.trackingActive);
    }

    @Test
    public void highAccuracyFixesAreUploadedWhenTheConfigurationSaysSo() throws Exception {
        host = new Host();
        // Upload is switched on in the served configuration before start, which is why this test
        // builds its own host.
        host.rules.data.getAsJsonObject("configuration").addProperty("uploadEnabled", true);
        PointService service = start();
        host.moveTo(-37.8130, 144.9631);
        // The first fix puts the service in HIGH mode. The first upload's first fix is the second
        // position, 0.0001 degree further south.
        assertTrue(service.isInMode(Mode.HIGH));
        host.moveTo(-37.8131, 144.9631);
        assertTrue(host.waitFor(() -> !host.rules.uploads.isEmpty(), 5000));
        assertEquals(-37.8131, host.rules.uploads.get(0).getAsJsonArray("fixes").get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void theLastSpeedGoesIntoTheNextRuleRequestInKmPerHour() throws Exception {
        start();
        // Location speed is in metres per second: 10 m/s times 3.6 gives the 36 km/h that the
        // second rule request carries.
        host.moveTo(-37.7760, 144.9631, fast -> fast.setSpeed(10));
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == 2, 10000));
        assertEquals(36.0, host.rules.ruleRequests.get(1).getAsJsonObject("info").get("speed").getAsDouble(), 1e-3);
    }

    @Test
    public void theFallbackProviderDeliversTheFixesWhenEnabled() throws Exception {
        System.setProperty(FALLBACK, "true");
        start();
        // With the fallback on, no location listener is registered. Fixes come from the last-known
        // network location, which is read within six seconds, and this one lands in fence f-stall.
        assertTrue(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
        shadowOf(host.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                Host.fix(LocationManager.NETWORK_PROVIDER, -37.8136, 144.9631));
        host.runFor(Duration.ofSeconds(6));
        assertEquals(1, recorder.count("fence in f-stall"));
    }

    @Test
    public void destroyingThePointServiceWritesTheDiagnostics() throws Exception {
        start();
        manager.stopPointService();
        host.pump();
        // Stopping the service writes point_sdk.log in the app files directory; the test reads it
        // as UTF-8 and looks for three entries.
        String log = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "point_sdk.log").toPath()), "UTF-8");
        assertTrue(log.contains("BDPS onDestroy() "));
        assertTrue(log.contains("CE start()"));
        assertTrue(log.contains("SDK_Session_End"));
    }
}
