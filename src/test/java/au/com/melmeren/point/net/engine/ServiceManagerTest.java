/*
 * Tests ServiceManager start and stop against a Host whose rules server reports a chosen version.
 * It covers status listeners, the content of the first rule request, refusals, the restart flag,
 * the install reference, the foreground notification and a sticky restart. A Recorder serves as
 * both listeners, and close waits out downloads before stopping.
 */
package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;
import showcase.adplay.com.adplayshowcase.beacon.BDTestService;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private Host host;
    private final Recorder recorder = new Recorder();

    private ServiceManager start(String version) throws Exception {
        // The string is the version the served rules report; 1.9.5 matches the SDK and 2.0.0 does
        // not.
        host = new Host(version);
        return ServiceManager.getInstance(host.app);
    }

    private void awaitStatus(ServiceManager manager) {
        // Either outcome ends the wait, so each test asserts which one it got.
        assertTrue(host.waitFor(() -> recorder.events.stream().anyMatch(e -> e.startsWith("started") || e.startsWith("error")), 15000));
    }

    @After
    public void close() {
        Recorder.awaitDownloads(host);
        ServiceManager.getInstance(host.app).stopPointService();
        host.pump();
        host.close();
    }

    @Test
    public void mainActivityStartsTheSdkThroughBDTestService() throws Exception {
        host = new Host();
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceManager manager = ServiceManager.getInstance(host.app);
        assertTrue(host.waitFor(manager::isBlueDotPointServiceRunning, 15000));

        // The first request must carry the header, a version of 1.9.5 as three JSON numbers, the
        // install reference the manager reports, device fields and the host's start location.
        JsonObject request = host.rules.ruleRequests.get(0);
        JsonObject header = request.getAsJsonObject("header");
        assertEquals("showcase.adplay.com.adplayshowcase", header.get("apiId").getAsString());
        assertEquals("YOUR_BLUEDOT_API_KEY", header.get("appKey").getAsString());
        assertEquals("user@mail.example", header.get("appId").getAsString());
        assertEquals("1.0", header.get("appVersion").getAsString());
        assertEquals("Android", header.get("platform").getAsString());
        assertEquals("{\"major\":1,\"minor\":9,\"patch\":5}", request.get("version").toString());
        JsonObject info = request.getAsJsonObject("info");
        assertEquals(manager.getInstallRef(), info.get("installRef").getAsString());
        assertFalse(info.get("deviceId").getAsString().isEmpty());
        assertTrue(info.get("deviceModel").getAsString().contains("_"));
        assertFalse(info.get("osVersion").getAsString().isEmpty());
        assertEquals(Host.START_LAT, request.getAsJsonObject("point").get("latitude").getAsDouble(), 1e-9);
        assertEquals(Host.START_LNG, request.getAsJsonObject("point").get("longitude").getAsDouble(), 1e-9);

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification titled with the welcome text must be posted within five seconds of the
        // start.
        assertTrue(host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Welcome to AdPlay Stall".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), 5000));
    }

    @Test
    public void eachStatusListenerHearsTheStartOnceAndStopEndsTheService() throws Exception {
        ServiceManager manager = start("1.9.5");
        Recorder other = new Recorder();
        // A second listener added directly must also hear the start, and only once.
        manager.addBlueDotPointServiceStatusListener(other);
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        awaitStatus(manager);
        // An always-false wait just lets 500 ms pass, giving any duplicate start event time to
        // arrive before counting.
        host.waitFor(() -> false, 500);
        assertEquals(1, recorder.count("started"));
        assertEquals(1, other.count("started"));
        assertTrue(manager.isBlueDotPointServiceRunning());

        manager.stopPointService();
        assertTrue(host.waitFor(() -> recorder.count("stopped") == 1, 5000));
        assertFalse(manager.isBlueDotPointServiceRunning());
        // The host no longer holds a running BlueDotPointService, so the stop destroyed it.
        assertFalse(host.running.containsKey(BlueDotPointService.class));

        // a stop while a download is in flight: its late answer reaches nothing
        host.rules.answerDelayMillis = 2000;
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == 2, 5000));
        manager.stopPointService();
        // Three seconds cover the 2000 ms answer delay, so the late answer has arrived by the
        // assertions: it adds no event after stopped, loads no zones and triggers no further
        // request.
        host.waitFor(() -> false, 3000);
        assertEquals("stopped", recorder.events.get(recorder.events.size() - 1));
        assertFalse(manager.isBlueDotPointServiceRunning());
        assertTrue(manager.getZonesAndFences().isEmpty());
        assertEquals(2, host.rules.ruleRequests.size());
    }

    @Test
    public void aContextGivenAfterAnInvalidOneSetsTheManagerUp() throws Exception {
        host = new Host();
        // A null context first yields a manager whose stop call returns without failing; the next
        // getInstance with a real context must make it usable.
        ServiceManager.getInstance(null).stopPointService();
        ServiceManager manager = ServiceManager.getInstance(host.app);
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        awaitStatus(manager);
        assertEquals(1, recorder.count("started"));
    }

    @Test
    public void anEmptyApiKeyIsRefusedWithTheServersMessage() throws Exception {
        ServiceManager manager = start("1.9.5");
        // The empty appKey is sent; the server's refusal text becomes the first event and the
        // service stays down.
        manager.sendAuthenticationRequest("api", "", "app", recorder);
        awaitStatus(manager);
        assertEquals("error RuleDownloadError: Authentication failed: appKey is empty", recorder.events.get(0));
        assertFalse(manager.isBlueDotPointServiceRunning());
    }

    @Test
    public void aServerOfAnotherProtocolVersionIsRefused() throws Exception {
        ServiceManager manager = start("2.0.0");
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        awaitStatus(manager);
        // The SDK reports 1.9.5 and the server 2.0.0, so the start fails with a version mismatch.
        // The event is passed as the assertion message so a failure shows it.
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("error RuleDownloadError: SDK version mismatch"));
        assertFalse(manager.isBlueDotPointServiceRunning());
    }

    @Test
    public void onlyTheFlaggedStartIsConfiguredToRestart() throws Exception {
        ServiceManager manager = start("1.9.5");
        // The flag follows only the latest call. true, with or without a reference, sets it, and a
        // call without the boolean clears it.
        manager.sendAuthenticationRequest("api", "key", "app", recorder, true);
        host.pump();
        assertTrue(manager.isBlueDotPointServiceConfiguredToRestart());
        manager.sendAuthenticationRequest("api", "key", "app", recorder, "ref");
        host.pump();
        assertFalse(manager.isBlueDotPointServiceConfiguredToRestart());
        manager.sendAuthenticationRequest("api", "key", "app", recorder, true, "ref");
        host.pump();
        assertTrue(manager.isBlueDotPointServiceConfiguredToRestart());
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        host.pump();
        assertFalse(manager.isBlueDotPointServiceConfiguredToRestart());
    }

    @Test
    public void theInstallRefStaysUnlessTheAppGivesOne() throws Exception {
        ServiceManager manager = start("1.9.5");
        assertEquals("1.9.5", manager.getSdkVersion());
        // Read before any start. A restart without a reference keeps this stored value and sends
        // it as installRef.
        String ref = manager.getInstallRef();
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        awaitStatus(manager);
        manager.stopPointService();
        host.pump();
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        host.pump();
        assertEquals(ref, manager.getInstallRef());
        assertEquals(ref, host.rules.ruleRequests.get(0).getAsJsonObject("info").get("installRef").getAsString());

        manager.sendAuthenticationRequest("api", "key", "app", recorder, "given-ref");
        // A given reference replaces the reported one at once, and the next call without one
        // returns to the stored reference.
        assertEquals("given-ref", manager.getInstallRef());
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        assertEquals(ref, manager.getInstallRef());
    }

    @Test
    public void theForegroundNotificationIsShownByThePointService() throws Exception {
        ServiceManager manager = start("1.9.5");
        String body = "A body of more than fifty characters, shown as big text.";
        // Id -1, a title and a body over fifty characters. The shown notification carries the body
        // as big text as well as the title.
        manager.setForegroundServiceNotification(-1, "Tracking", body, null, false);
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        host.pump();
        Notification shown = shadowOf(host.service(BlueDotPointService.class)).getLastForegroundNotification();
        assertEquals("Tracking", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(body, String.valueOf(shown.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)));

        manager.stopPointService();
        host.pump();
        Notification own = new NotificationCompat.Builder(host.app, "point").setContentTitle("Own").build();
        // A notification built by the app is passed through unchanged: assertSame shows the
        // service displays this very object.
        manager.setForegroundServiceNotification(own, true);
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        host.pump();
        assertSame(own, shadowOf(host.service(BlueDotPointService.class)).getLastForegroundNotification());
    }

    @Test
    public void aSystemRestartOfTheStickyServiceStartsTheRegisteredService() throws Exception {
        ServiceManager manager = start("1.9.5");
        // BDTestService is registered as the service to start when the point service is restarted
        // by the system.
        manager.registerService(BDTestService.class);
        manager.sendAuthenticationRequest("api", "key", "app", recorder, true);
        host.pump();
        Service point = host.service(BlueDotPointService.class);
        // A null intent is what Android passes when it restarts a sticky service. The call must
        // return START_STICKY and start the registered service, which getNextStartedService then
        // shows.
        assertEquals(Service.START_STICKY, point.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(BDTestService.class.getName(), started.getComponent().getClassName());
    }
}
