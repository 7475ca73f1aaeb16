/*
 * Robolectric tests that drive the location SDK end to end through Host. Each test starts the app
 * through MainActivity and waits until Recorder has received the zones. It then feeds fixes with
 * moveTo or fixAt and checks check-ins, check-outs, notifications, URL launches, tracking modes
 * and rule downloads. Host pumps the main looper and the services after every fix, so the
 * callbacks have already reached Recorder when a test asserts. The last tests call engine parts
 * directly: chooseMode through reflection, and Condition objects parsed from JSON.
 */
package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import au.com.melmeren.application.model.data.UrlMessage;
import au.com.melmeren.point.net.engine.location.LocationRecord;
import au.com.melmeren.rules.model.condition.Condition;
import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;
import showcase.adplay.com.adplayshowcase.R;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Coordinates inside fence f-stall of the stub rules. Tests offset the latitude from here, and
     * 0.0001 degree of latitude is about 11 m.
     */
    private static final double STALL_LAT = -37.8136, STALL_LNG = 144.9631;
    private Host host;
    private ServiceManager manager;
    /**
     * Registered as both the status listener and the notification listener in setup. The tests
     * read its zones, last and count(...) values.
     */
    private final Recorder recorder = new Recorder();
    /**
     * Taken when JUnit creates the instance, which it does once per test, so every fixAt time is
     * relative to that test's own start.
     */
    private final long start = System.currentTimeMillis();

    @Before
    public void startThroughMainActivity() throws Exception {
        host = new Host();
        manager = ServiceManager.getInstance(host.app);
        // Both listeners are added before MainActivity starts the service, so the first zone
        // delivery and the check-ins are not missed.
        manager.addBlueDotPointServiceStatusListener(recorder);
        manager.subscribeForApplicationNotification(recorder);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setup fails if no zone list arrives within 15 s of wall time, spent pumping.
        assertTrue(host.waitFor(() -> recorder.zones != null, 15000));
    }

    @After
    public void close() {
        // Pending downloads are awaited first so none outlive the test. The pump after
        // stopPointService processes the stop intents and destroys the services before the stub
        // servers close.
        Recorder.awaitDownloads(host);
        manager.stopPointService();
        host.pump();
        host.close();
    }

    /**
     * A fix at lat, lng, minutes after the test began, from every provider.
     */
    private void fixAt(double lat, double lng, double minutes) {
        // Minutes become milliseconds and are set on both fixes. For example, 7.5 gives start +
        // 450000 ms. Host.moveTo still advances the looper by 11 s before sending the fixes.
        host.moveTo(lat, lng, fix -> fix.setTime(start + (long) (minutes * 60000)));
    }

    /**
     * String.valueOf turns a missing title into the text "null" rather than throwing. The first
     * loop polls for up to 5 s, and the stream after it returns the first match.
     */
    private Notification awaitNotification(String title) {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), 5000));
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
    }

    @Test
    public void enteringAFenceChecksInOnceAndPostsTheZonesNotification() {
        // The icon and activity are set before entering the fence, because the notification built
        // on check-in is checked for both below.
        manager.setNotificationIDResourceID(R.drawable.d);
        manager.setCustomMessageAction(MainActivity.class);
        host.moveTo(STALL_LAT, STALL_LNG);
        // A second fix 11 m further inside the same fence must not add a check-in.
        host.moveTo(STALL_LAT + 0.0001, STALL_LNG);
        assertEquals(1, recorder.count("fence in f-stall z-stall"));
        // Slot 2 holds the check-in location, which is the first fix, so its latitude equals
        // STALL_LAT and not the second fix's.
        LocationInfo location = (LocationInfo) recorder.last[2];
        assertEquals(STALL_LAT, location.getLatitude(), 1e-9);
        Map<String, String> data = new HashMap<>();
        data.put("stall", "front");
        data.put("offer", "10%");
        assertEquals(data, recorder.last[3]);
        assertEquals(true, recorder.last[4]);

        Notification notification = awaitNotification("AdPlay Stall");
        assertEquals("Welcome to the AdPlay stall", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.d, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aUrlActionOpensItsUrl() {
        // The fix falls in a zone whose action is a URL, and that action is expected to start an
        // ACTION_VIEW activity.
        host.moveTo(-37.8180, 144.9631);
        assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://promo.showcase.example/offer", view.getDataString());

        // A UrlMessage with a data: URL is run through NotificationTask directly, with a null
        // third argument. The test expects it to start no activity.
        UrlMessage unusable = new UrlMessage();
        Host.setField(unusable, "url", "data:,offer");
        new NotificationTask(host.app, unusable, null).run();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void leavingACheckoutZoneReportsTheMinutesInside() {
        fixAt(STALL_LAT, STALL_LNG, 0);
        // The fix 0.01 degree (about 1.1 km) south comes 7.5 minutes after entry. The check-out
        // reports 7, so the minutes are expected to be truncated.
        fixAt(STALL_LAT - 0.01, STALL_LNG, 7.5);
        assertEquals(1, recorder.count("fence out f-stall 7"));
    }

    @Test
    public void aZoneOutsideItsTimeRangeGetsNoCheckIn() {
        // This point lies in a zone whose condition is expected not to hold now, so no check-in
        // may happen.
        host.moveTo(-37.8136, 144.9700);
        assertEquals(0, recorder.count("fence in"));
    }

    @Test
    public void aCheckInDisablesAZoneForItsMinutes() {
        fixAt(-37.8120, 144.9600, 0);
        // The check-in at minute 0 disables z-cafe until start + 30 min. The Long from the map is
        // unboxed for the comparison.
        assertTrue(ZoneManager.getInstance(host.app).getDisableTimers().get("z-cafe") == start + 30 * 60000);
        fixAt(-37.8200, 144.9600, 1);
        // Re-entering at minute 2, while the zone is still disabled, must not check in again.
        fixAt(-37.8120, 144.9600, 2);
        assertEquals(1, recorder.count("fence in f-cafe"));
        fixAt(-37.8200, 144.9600, 3);
        // Minute 31 is past the 30-minute timer, so this entry gives the second check-in.
        fixAt(-37.8120, 144.9600, 31);
        assertEquals(2, recorder.count("fence in f-cafe"));
    }

    @Test
    public void aZoneDisabledByItsCheckInChecksOutOnlyOnLeaving() {
        fixAt(-37.8120, 144.9600, 0);
        // These moves of about 44 m stay inside the fence, and must give no check-out even though
        // the zone is disabled.
        fixAt(-37.8124, 144.9600, 1);
        fixAt(-37.8116, 144.9600, 2);
        assertEquals(0, recorder.count("fence out"));
        fixAt(-37.8200, 144.9600, 12);
        // Only the first fix outside, at minute 12, checks out. It reports 12 minutes, and the fix
        // at minute 13 adds nothing.
        fixAt(-37.8205, 144.9600, 13);
        assertEquals(1, recorder.count("fence out"));
        assertEquals(1, recorder.count("fence out f-cafe 12"));
    }

    @Test
    public void nearingAFenceTracksInHighAccuracyAndGoingFarInLowPower() {
        PointService service = PointService.getInstance(host.app);
        assertTrue(service.isInMode(Mode.LOW));
        // 0.002 degree (about 220 m) from the stall is expected to switch the service to HIGH,
        // with a 1000 ms GPS request.
        fixAt(STALL_LAT + 0.002, STALL_LNG, 0);
        assertTrue(service.isInMode(Mode.HIGH));
        List<LocationRequest> gps = shadowOf(host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1000, gps.get(gps.size() - 1).getIntervalMillis());
        // 0.025 degree (about 2.8 km) away is expected to switch back to LOW.
        fixAt(STALL_LAT + 0.025, STALL_LNG, 1);
        assertTrue(service.isInMode(Mode.LOW));
    }

    @Test
    public void movingPastSeventyPercentOfThePageDownloadsAgain() {
        int before = host.rules.ruleRequests.size();
        // A move of 0.03 degree must not request rules, while 0.036 degree must. The new request
        // carries the fix's latitude as its point.
        host.moveTo(STALL_LAT + 0.03, STALL_LNG);
        assertEquals(before, host.rules.ruleRequests.size());
        host.moveTo(STALL_LAT + 0.036, STALL_LNG);
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == before + 1, 10000));
        assertEquals(STALL_LAT + 0.036, host.rules.ruleRequests.get(before).getAsJsonObject("point").get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void theModeFollowsTheSafeDistanceAndSpeed() throws Exception {
        PointEngine engine = PointEngine.getInstance(host.app);
        // chooseMode is private, so it is called through reflection. The fourth LocationRecord
        // argument is the speed, and -1 is used as unknown.
        Method choose = PointEngine.class.getDeclaredMethod("chooseMode", double.class, LocationRecord.class);
        choose.setAccessible(true);
        LocationRecord moving = new LocationRecord(0, 0, 0, 10, "gps");
        LocationRecord unknownSpeed = new LocationRecord(0, 0, 0, -1, "gps");
        // At speed 10 the switch lies between 499 and 501. With unknown speed, 201 is still LOW. A
        // negative distance gives LOW.
        assertEquals(Mode.LOW, choose.invoke(engine, 501.0, moving));
        assertEquals(Mode.HIGH, choose.invoke(engine, 499.0, moving));
        assertEquals(Mode.LOW, choose.invoke(engine, 201.0, unknownSpeed));
        assertEquals(Mode.LOW, choose.invoke(engine, -1.0, moving));
        // The high-accuracy radius around the stall lies between about 278 m (0.0025 degree) and
        // 334 m (0.0030 degree).
        assertTrue(GeofenceChecker.getInstance(host.app).requiresHighAccuracy(new LocationRecord(start, STALL_LAT + 0.0025, STALL_LNG, -1, "gps")));
        assertFalse(GeofenceChecker.getInstance(host.app).requiresHighAccuracy(new LocationRecord(start, STALL_LAT + 0.0030, STALL_LNG, -1, "gps")));
    }

    private static Condition condition(String json) {
        return NetworkTask.GSON.fromJson(json, Condition.class);
    }

    /**
     * Takes a 1-based month and passes month - 1, because Calendar counts months from 0.
     * Milliseconds keep their current value, since set leaves them alone.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
        Calendar time = Calendar.getInstance();
        time.set(year, month - 1, day, hour, minute, second);
        return time;
    }

    @Test
    public void conditionsHoldInsideTheirDatesAndTimes() {
        Condition days = condition("{\"type\":\"dateRange\",\"dateRange\":{\"startDate\":{\"year\":2026,\"month\":3,\"day\":1},\"endDate\":{\"year\":2026,\"month\":3,\"day\":31}}}");
        // The date range includes both whole end days, from the first second of 1 March to
        // 23:59:59 on 31 March.
        assertTrue(days.isSatisfied(at(2026, 3, 1, 0, 0, 0)));
        assertTrue(days.isSatisfied(at(2026, 3, 31, 23, 59, 59)));
        assertFalse(days.isSatisfied(at(2026, 4, 1, 0, 0, 0)));
        assertFalse(days.isSatisfied(at(2026, 2, 28, 23, 59, 59)));
        Condition night = condition("{\"type\":\"timeRange\",\"timeRange\":{\"startTime\":{\"hour\":22,\"minute\":0,\"second\":0},\"endTime\":{\"hour\":2,\"minute\":0,\"second\":0}}}");
        // The 22:00 to 02:00 range wraps past midnight, so both 23:00 and 01:59:59 hold and noon
        // does not.
        assertTrue(night.isSatisfied(at(2026, 3, 5, 23, 0, 0)));
        assertTrue(night.isSatisfied(at(2026, 3, 5, 1, 59, 59)));
        assertFalse(night.isSatisfied(at(2026, 3, 5, 12, 0, 0)));
        Condition both = condition("{\"type\":\"composite\",\"conditions\":["
                + "{\"type\":\"dateRange\",\"dateRange\":{\"startDate\":{\"year\":2026,\"month\":3,\"day\":1},\"endDate\":{\"year\":2026,\"month\":3,\"day\":31}}},"
                + "{\"type\":\"timeRange\",\"timeRange\":{\"startTime\":{\"hour\":22,\"minute\":0,\"second\":0},\"endTime\":{\"hour\":2,\"minute\":0,\"second\":0}}}]}");
        // A composite holds only when every part holds: 5 April fails the dates, and noon fails
        // the time.
        assertTrue(both.isSatisfied(at(2026, 3, 5, 23, 0, 0)));
        assertFalse(both.isSatisfied(at(2026, 4, 5, 23, 0, 0)));
        assertFalse(both.isSatisfied(at(2026, 3, 5, 12, 0, 0)));
    }
}
