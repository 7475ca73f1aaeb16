/*
 * Runs the whole app for a fixed wall-clock time so its behaviour can be watched on the console.
 * While that runs, it walks the simulated device south one step a second, then prints each
 * notification's title and text.
 */
package showcase.adplay.com.adplayshowcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (README): MainActivity is launched as Android would, its
 * services run through Host against the stub servers, the main looper runs for start.seconds
 * (10 by default) while the device walks into the AdPlay stall; the log goes to the console, then
 * the notifications that the app posted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host();
        System.out.println("stub servers: rules " + host.rules.url() + ", AdPlay " + host.adPlay.url());
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity created");
        long seconds = Long.getLong("start.seconds", 10);
        long end = System.currentTimeMillis() + seconds * 1000;
        double lat = Host.START_LAT;
        while (System.currentTimeMillis() < end) {
            // The condition never holds, so this is a plain one-second wait between location
            // steps.
            host.waitFor(() -> false, 1000);
            // Each step moves 0.0008 degrees of latitude south, about 89 m, and Math.max keeps the
            // latitude from going below -37.8136; ten steps move 0.008 degrees, about 890 m.
            lat = Math.max(lat - 0.0008, -37.8136);
            host.moveTo(lat, Host.START_LNG);
        }
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        host.close();
    }
}
