/*
 * Drives the beacon path end to end under Robolectric. Setup launches MainActivity with Bluetooth
 * enabled, then waits for rules and for a registered scan callback. Each test feeds scan results
 * to those callbacks through sight. Recorder turns listener calls into strings, which the tests
 * count or match, while Host advances time and runs posted work.
 */
package au.com.melmeren.point.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.Recorder;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.ZoneInfo;
import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * An address the served rules know: sighting it checks into beacon b-lounge of zone z-lounge,
     * named Beacon Lounge.
     */
    private static final String LOUNGE = "AA:BB:CC:DD:EE:01";
    private Host host;
    private ServiceManager manager;
    private BluetoothAdapter adapter;
    private final Recorder recorder = new Recorder();

    @Before
    public void startThroughMainActivity() throws Exception {
        host = new Host();
        adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled before the activity starts, so the point service finds a working adapter and
        // registers its scan callback.
        shadowOf(adapter).setEnabled(true);
        manager = ServiceManager.getInstance(host.app);
        // Both listeners are added before launch so that the first rule update, which sets
        // recorder.zones, is not missed.
        manager.addBlueDotPointServiceStatusListener(recorder);
        manager.subscribeForApplicationNotification(recorder);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.waitFor(() -> recorder.zones != null, 15000));
        // This wait guards sight: with no callback registered, it would deliver nothing.
        assertTrue(host.waitFor(() -> !shadowOf(scanner()).getScanCallbacks().isEmpty(), 5000));
    }

    @After
    public void close() {
        // pump lets the stop's posted work finish before the host is closed.
        manager.stopPointService();
        host.pump();
        host.close();
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    /**
     * The scanner reports a result to the scan callbacks that its shadow holds.
     */
    private void sight(String address, int rssi) {
        // The result has no scan record and a timestamp of 0; only the device address and rssi
        // vary.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0);
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // pump runs what the callbacks posted to the main thread, so the check-in lands before the
        // assertions.
        host.pump();
    }

    @Test
    public void aSightedBeaconChecksIntoItsZone() {
        sight(LOUNGE, -65);
        // A second sighting of the same beacon must not check in again, so the count stays 1.
        sight(LOUNGE, -66);
        assertEquals(1, recorder.count("beacon in"));
        assertEquals("beacon in b-lounge z-lounge Near", recorder.events.stream().filter(e -> e.startsWith("beacon in")).findFirst().get());
        // The indexes follow Recorder's beacon array: 0 is the beacon, 1 the zone and 4 the custom
        // data.
        assertEquals(LOUNGE, ((BeaconInfo) recorder.last[0]).getMacAddress());
        assertEquals("Beacon Lounge", ((ZoneInfo) recorder.last[1]).getZoneName());
        assertEquals("vip", ((java.util.Map<?, ?>) recorder.last[4]).get("lounge"));
    }

    @Test
    public void withTheFallbackProviderASightingChecksIn() {
        // Stopped first so the restart below reads the fallback property; the empty callback list
        // proves scanning ended.
        manager.stopPointService();
        host.pump();
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        System.setProperty("au.com.melmeren.point.FALLBACK_ENABLED", "true");
        try {
            manager.sendAuthenticationRequest("api", "key", "app", recorder);
            assertTrue(host.waitFor(() -> !shadowOf(scanner()).getScanCallbacks().isEmpty(), 15000));
            // with no fix at all, a sighting gives no check-in until the beacon is sighted afresh
            shadowOf(host.locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
            sight(LOUNGE, -65);
            host.runFor(Duration.ofSeconds(16));
            assertEquals(0, recorder.count("beacon in"));
            // Once a fix exists, the earlier sighting alone still gives nothing. A new sighting,
            // then six seconds, give exactly one Near check-in.
            host.setLastKnown(Host.START_LAT, Host.START_LNG);
            sight(LOUNGE, -65);
            host.runFor(Duration.ofSeconds(6));
            assertEquals(1, recorder.count("beacon in b-lounge z-lounge Near"));
        } finally {
            System.clearProperty("au.com.melmeren.point.FALLBACK_ENABLED");
        }
    }

    @Test
    public void aBeaconNoLongerSeenChecksOutWithTheMinutes() {
        // 24 sightings 5 seconds apart span 120 seconds of presence, and no checkout comes while
        // the beacon keeps being seen.
        for (int i = 0; i < 24; i++) {
            sight(LOUNGE, -65);
            host.runFor(Duration.ofSeconds(5));
        }
        assertEquals(0, recorder.count("beacon out"));
        // Fifteen more seconds without a sighting give one checkout reporting 2 minutes, the 120
        // seconds seen above.
        host.runFor(Duration.ofSeconds(15));
        assertEquals(1, recorder.count("beacon out b-lounge 2"));

        // The checkout also shows a dialog titled with the zone name and posts a notification
        // whose text carries the dwell minutes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CheckOut Beacon Lounge", String.valueOf(shadowOf(dialog).getTitle()));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "dwellTime,min=2\n".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void anUnknownAddressGivesNothing() {
        // An address absent from the rules must produce neither a check-in nor a checkout, even
        // after 15 seconds.
        sight("11:22:33:44:55:66", -60);
        host.runFor(Duration.ofSeconds(15));
        assertFalse(recorder.events.stream().anyMatch(e -> e.startsWith("beacon")));
    }

    @Test
    public void proximityFollowsTheSignalLoss() {
        // proximity is checked directly, with the same second argument throughout: -50 gives
        // Immediate, -70 Near, -75 Far, and an rssi of 0 gives Unknown.
        assertEquals(Proximity.Immediate, BlueDotBLEService.proximity(-50, -59));
        assertEquals(Proximity.Near, BlueDotBLEService.proximity(-70, -59));
        assertEquals(Proximity.Far, BlueDotBLEService.proximity(-75, -59));
        assertEquals(Proximity.Unknown, BlueDotBLEService.proximity(0, -59));
    }
}
