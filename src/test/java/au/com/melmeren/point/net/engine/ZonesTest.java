/*
 * Robolectric tests for rule downloads and zone state. They cover delivery of the page's zones to
 * the app, the empty-rule dialog, app-disabled zones surviving a restart, sync downloads started
 * by push payloads or jobs, the download interval, the network retry job and FenceChangeTimestamp.
 * Unlike TrackingTest, setup starts nothing. Each test authenticates itself, usually through
 * startAndAwaitRules. Downloads are counted from BDPoint log lines whose text ends in the trigger
 * reason, and request counts come from the stub rules server.
 */
package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import au.com.melmeren.application.model.data.zone.Zone;
import au.com.melmeren.model.geo.Circle;
import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.MainActivity;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    private Host host;
    private ServiceManager manager;
    private final Recorder recorder = new Recorder();

    @Before
    public void stubs() throws Exception {
        host = new Host();
        manager = ServiceManager.getInstance(host.app);
    }

    @After
    public void close() {
        Recorder.awaitDownloads(host);
        manager.stopPointService();
        host.pump();
        host.close();
    }

    private void startAndAwaitRules() {
        // The recorder is subscribed before authentication, so the zone delivery that the wait
        // below checks cannot be missed.
        manager.subscribeForApplicationNotification(recorder);
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        // the engine is done with the download once it lets the next one start
        assertTrue(host.waitFor(() -> recorder.zones != null && PointEngine.getInstance(host.app).ruleDownloadTask == null, 15000));
    }

    private long downloads(String reason) {
        // Counts only exact matches, for example "SDK_RuleDownload_Triggered,SYNC" for a push- or
        // job-started download and "...,RDI" for the interval.
        return ShadowLog.getLogsForTag("BDPoint").stream().filter(l -> l.msg.equals("SDK_RuleDownload_Triggered," + reason)).count();
    }

    /**
     * As if the last download had started more than 60 s ago.
     */
    private void lastDownloadLongAgo() {
        // 61000 ms is one second past the 60 s that the tests treat as the minimum gap between
        // downloads.
        Host.setField(PointEngine.getInstance(host.app), "lastDownloadTime", System.currentTimeMillis() - 61000);
    }

    /**
     * Builds one push circle under the index-3 keys with a 100 m radius. Tests add other numbered
     * keys to the same map to build more circles.
     */
    private static Map<String, String> push(String identifier, double lat, double lng) {
        Map<String, String> payload = new HashMap<>();
        payload.put("identifier", identifier);
        payload.put("meanLat3", String.valueOf(lat));
        payload.put("meanLon3", String.valueOf(lng));
        payload.put("radius3", "100");
        return payload;
    }

    @Test
    public void theZonesOfThePageReachTheApp() {
        startAndAwaitRules();
        // Ids are sorted so that the order of delivery does not matter.
        List<String> ids = recorder.zones.stream().map(ZoneInfo::getZoneId).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("z-cafe", "z-lounge", "z-night", "z-promo", "z-stall"), ids);
        assertEquals(recorder.zones, manager.getZonesAndFences());
        // Looks up a new ZoneInfo with an upper-case id in a HashSet, so the test expects ZoneInfo
        // equality and hashing to ignore case.
        assertTrue(new HashSet<>(recorder.zones).contains(new ZoneInfo("Z-STALL")));
        ZoneInfo stall = manager.getZonesAndFences().stream().filter(z -> z.getZoneId().equals("z-stall")).findFirst().get();
        assertEquals("AdPlay Stall", stall.getZoneName());
        assertTrue(stall.isCheckOut());
        assertEquals("f-stall", stall.getFences().iterator().next().getId());
        ZoneInfo lounge = manager.getZonesAndFences().stream().filter(z -> z.getZoneId().equals("z-lounge")).findFirst().get();
        assertEquals("AA:BB:CC:DD:EE:01", lounge.getBeacons().iterator().next().getMacAddress());
    }

    @Test
    public void aPageWithoutZonesShowsTheEmptyRuleDialog() {
        // Sets the start point to one where the stub rules have no zones. The activity is expected
        // to show the "Empty rule" dialog and leave the zone list empty.
        host.setLastKnown(1.5, 1.5);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Empty rule", shadowOf(dialog).getMessage().toString());
        assertTrue(manager.getZonesAndFences().isEmpty());
    }

    @Test
    public void aZoneDisabledByTheAppStaysDisabledAndGetsNoCheckIn() {
        startAndAwaitRules();
        // Disabling z-stall through the app must show on both the disabled flag and isZoneEnabled,
        // and must stop the check-in at the stall.
        manager.setZoneDisableByApplication("z-stall", true);
        assertTrue(manager.isZoneDisabledByApplication("z-stall"));
        assertFalse(manager.getZonesAndFences().stream().filter(z -> z.getZoneId().equals("z-stall")).findFirst().get().isZoneEnabled());
        host.moveTo(-37.8136, 144.9631);
        assertEquals(0, recorder.count("fence in"));

        manager.stopPointService();
        host.pump();
        // Clearing zones makes startAndAwaitRules wait for a fresh delivery after the restart
        // instead of passing at once.
        recorder.zones = null;
        startAndAwaitRules();
        // The app's disable flag must survive the stop and restart. Re-enabling it lets the next
        // fix inside check in once.
        assertTrue(manager.isZoneDisabledByApplication("z-stall"));
        manager.setZoneDisableByApplication("z-stall", false);
        assertFalse(manager.isZoneDisabledByApplication("z-stall"));
        host.moveTo(-37.8137, 144.9631);
        assertEquals(1, recorder.count("fence in f-stall"));
    }

    @Test
    public void aPushWhoseCircleMeetsThePageStartsASyncDownloadAfterAMinute() {
        startAndAwaitRules();
        int before = host.rules.ruleRequests.size();
        // The first push comes within 60 s of the startup download, so it must start nothing. The
        // false condition turns waitFor into a pumped 300 ms pause.
        manager.notifyPushUpdate(push("io.bluedot", -37.8136, 144.9631));
        host.waitFor(() -> false, 300);
        assertEquals(0, downloads("SYNC"));

        lastDownloadLongAgo();
        // With the gap past 60 s, a push with another identifier and a circle far from the page
        // must still start nothing.
        manager.notifyPushUpdate(push("other.sdk", -37.8136, 144.9631));
        manager.notifyPushUpdate(push("io.bluedot", 51.5, -0.12));
        host.waitFor(() -> false, 300);
        assertEquals(0, downloads("SYNC"));

        // Only a push with the expected identifier and a circle meeting the page starts a
        // download, logged once as SYNC.
        manager.notifyPushUpdate(push("io.bluedot", -37.8136, 144.9631));
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == before + 1, 10000));
        assertEquals(1, downloads("SYNC"));
    }

    @Test
    public void theSyncRulesOfADownloadStartedAMinuteAgoStartTheNext() {
        // With no interval setting and a 1 s delayed answer, the first download is still running
        // when its start is moved back 61 s. The second request must then come with reason SYNC
        // and without any further call.
        host.rules.data.getAsJsonObject("settings").remove("ruleDownloadInterval");
        host.rules.answerDelayMillis = 1000;
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == 1, 5000));
        lastDownloadLongAgo();
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == 2, 10000));
        assertEquals(1, downloads("SYNC"));
    }

    @Test
    public void theDownloadIntervalSchedulesTheNextDownload() {
        // A download interval of 1 must lead to at least a second request logged as RDI.
        host.rules.data.getAsJsonObject("settings").addProperty("ruleDownloadInterval", 1);
        startAndAwaitRules();
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() >= 2, 10000));
        assertTrue(downloads("RDI") >= 1);
    }

    /**
     * JobParameters has no public constructor, so the widest declared one is used. Only
     * PersistableBundle, int and boolean parameters are filled, so the job id is 0 and every other
     * parameter stays null. When two constructors have the same arity, the first one found wins.
     */
    private JobParameters job(int requestType) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("requestType", requestType);
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Object[] args = new Object[widest.getParameterCount()];
        Class<?>[] types = widest.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == PersistableBundle.class) args[i] = extras;
            else if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    @Test
    public void aFailedDownloadIsRetriedOnceByTheNetworkJob() throws Exception {
        // With the stub stopped, authentication fails. A pending job with requestType 2 and any
        // network type is expected to be scheduled.
        host.rules.stop();
        manager.sendAuthenticationRequest("api", "key", "app", recorder);
        assertTrue(host.waitFor(() -> recorder.count("error") >= 1, 15000));
        JobScheduler scheduler = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pending = scheduler.getAllPendingJobs().get(0);
        assertEquals(2, pending.getExtras().getInt("requestType"));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending.getNetworkType());

        // A new rules server is started and published under RULES_URL, so the job's retry reaches
        // it and not the stopped one.
        StubServers.RulesServer rules = new StubServers.RulesServer(0, new java.io.File("stubs/rules.json"), "1.9.5");
        System.setProperty(Host.RULES_URL, rules.url());
        try {
            DataJobScheduler jobService = Robolectric.buildService(DataJobScheduler.class).create().get();
            jobService.onStartJob(job(2));
            assertTrue(host.waitFor(() -> recorder.count("started") == 1, 10000));
            assertEquals(1, rules.ruleRequests.size());
            // A second type-2 job must not request rules again, so the retry happens only once.
            jobService.onStartJob(job(2));
            host.waitFor(() -> false, 300);
            assertEquals(1, rules.ruleRequests.size());
        } finally {
            rules.stop();
        }
    }

    @Test
    public void theSyncJobStartsADownload() throws Exception {
        startAndAwaitRules();
        int before = host.rules.ruleRequests.size();
        lastDownloadLongAgo();
        // A type-3 job with the gap past 60 s starts one SYNC download.
        Robolectric.buildService(DataJobScheduler.class).create().get().onStartJob(job(3));
        assertTrue(host.waitFor(() -> host.rules.ruleRequests.size() == before + 1, 10000));
        assertEquals(1, downloads("SYNC"));
    }

    @Test
    public void syncCirclesNeedTheBluedotIdentifierAndValidNumbers() {
        PointEngine engine = PointEngine.getInstance(host.app);
        // Sets a 1000 m page circle around -37.81, 144.96 directly, so no startup download is
        // needed.
        engine.onPageChanged(new Circle(-37.81, 144.96, 1000));
        Map<String, String> payload = push("io.bluedot", -37.81, 144.96);
        // Circle 4 has a latitude that cannot be parsed. A task must still be created from circle
        // 3, so one bad entry does not stop the others.
        payload.put("meanLat4", "x");
        payload.put("meanLon4", "1");
        payload.put("radius4", "1");
        payload.put("meanLat10", "-37.81");
        payload.put("meanLon10", "144.96");
        payload.put("radius10", "1");
        lastDownloadLongAgo();
        engine.handleSyncRules(payload);
        assertNotNull(engine.ruleDownloadTask);

        engine.ruleDownloadTask = null;
        lastDownloadLongAgo();
        // Circle 3 now lies about 10 km south, outside the page. The test requires no download
        // even though circle 10 sits at the page centre.
        Map<String, String> outside = push("io.bluedot", -37.90, 144.96);
        outside.put("meanLat10", "-37.81");
        outside.put("meanLon10", "144.96");
        outside.put("radius10", "1");
        engine.handleSyncRules(outside);
        assertEquals(null, engine.ruleDownloadTask);
    }

    @Test
    public void fenceChangeTimestampFindsTheNextTimeRangeChange() {
        String json = "[{\"id\":\"z\",\"triggers\":[{\"condition\":{\"type\":\"composite\",\"conditions\":["
                + "{\"type\":\"dateRange\",\"dateRange\":{\"startDate\":{\"year\":2020,\"month\":1,\"day\":1},\"endDate\":{\"year\":2099,\"month\":12,\"day\":31}}},"
                + "{\"type\":\"timeRange\",\"timeRange\":{\"startTime\":{\"hour\":9,\"minute\":0,\"second\":0},\"endTime\":{\"hour\":17,\"minute\":30,\"second\":0}}}]}}]}]";
        // A single zone active every day from 9:00 to 17:30, from 2020 to 2099, is parsed and
        // installed.
        List<Zone> zones = NetworkTask.GSON.fromJson(json, new com.google.gson.reflect.TypeToken<List<Zone>>() {}.getType());
        ZoneManager.getInstance(host.app).setZones(zones, null);
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 12, 0, 0);
        Calendar end = (Calendar) now.clone();
        end.set(Calendar.HOUR_OF_DAY, 17);
        end.set(Calendar.MINUTE, 30);
        FenceChangeTimestamp timestamp = FenceChangeTimestamp.getInstance(host.app);
        // The first check at noon finds no expiry yet, so it reports expired and sets the expiry
        // to 17:30 the same day. Seconds are compared because Calendar keeps the current
        // milliseconds.
        assertTrue(timestamp.isChangeTimestampExpired(now.getTimeInMillis()));
        assertEquals(end.getTimeInMillis() / 1000, ((Long) Host.getField(timestamp, "expiryTimestamp")) / 1000);
        assertFalse(timestamp.isChangeTimestampExpired(now.getTimeInMillis() + 1000));
        // One second past 17:30 it has expired again, and the next change is 9:00:00 the following
        // day. The minute and second of "now" are both 0.
        assertTrue(timestamp.isChangeTimestampExpired(end.getTimeInMillis() + 1000));
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        assertEquals(tomorrow.getTimeInMillis() / 1000, ((Long) Host.getField(timestamp, "expiryTimestamp")) / 1000);
    }
}
