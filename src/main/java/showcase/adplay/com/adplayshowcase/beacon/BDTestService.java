/*
 * Runs as an Android service that starts the location and beacon proximity engine and turns its
 * events into messages for the user. onCreate gets the ServiceManager singleton, subscribes this
 * service for application notifications, and sends the authentication request only if the point
 * service is not already running. The engine then reports back through the two listener interfaces
 * this class implements. Fence check-ins, fence check-outs and beacon check-ins are only logged. A
 * beacon check-out raises a dialog and a notification, a successful start raises a notification,
 * and an empty rule update raises an information dialog or, failing that, a notification.
 */
package showcase.adplay.com.adplayshowcase.beacon;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.List;
import java.util.Map;

import showcase.adplay.com.adplayshowcase.MainActivity;
import showcase.adplay.com.adplayshowcase.R;

public class BDTestService extends Service implements ServiceStatusListener, ApplicationNotificationListener {

    /**
     * Assigned in onCreate and used only there.
     */
    ServiceManager serviceManager;
    Handler handler;

    /**
     * The system creates the service through this public no-argument constructor; setup waits for
     * onCreate, where the Context is ready.
     */
    public BDTestService() {
    }

    //Bluedot service start
    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("BDTestService", "Service start");
        serviceManager  = ServiceManager.getInstance(this);
        // Subscribing before authenticating means the listener is already registered when the
        // engine begins sending events.
        serviceManager.subscribeForApplicationNotification(this);
        try {
            // Authentication is sent only when the point service is not yet running, so an engine
            // that is already running is left as it is. The final argument registers this service
            // for the start, stop and error callbacks below.
            if (!serviceManager.isBlueDotPointServiceRunning()) {
                serviceManager.sendAuthenticationRequest("showcase.adplay.com.adplayshowcase", "YOUR_BLUEDOT_API_KEY", "user@mail.example", this);
                Log.d("BDTestService", "Start it");
            }
        } catch (Exception e) {
            // Any failure here is only printed, and the service keeps running.
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo locationInfo, Map<String, String> customData, boolean isCheckOut) {
        Log.d("BDTestService", String.valueOf(locationInfo));
    }

    @Override
    public void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTimeMinutes, Map<String, String> customData) {
        Log.d("BDTestService", "check ind" + zoneInfo);
    }

    @Override
    public void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo locationInfo, Proximity proximity, Map<String, String> customData, boolean isCheckOut) {
        Log.d("BDTestService", "check in" + beaconInfo);
    }

    @Override
    public void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int dwellTimeMinutes, Map<String, String> customData) {
        // Example: a 12-minute stay ending in zone "Foyer" gives the title "CheckOut Foyer" and
        // the message "dwellTime,min=12" followed by a newline.
        String message = "dwellTime,min=" + dwellTimeMinutes + "\n";
        String checkInMessage = "CheckOut " + zoneInfo.getZoneName();
        fireDialog(checkInMessage, message);
        fireNotification(checkInMessage, message);
    }

    @Override
    public void onBlueDotPointServiceStartedSuccess() {
        Log.d("BDTestService", "Blue dot point service started success");
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // Posting moves the notification to that thread's next message-loop pass.
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.d("BDTestService", "Blue dot point service started success");
                    fireNotification("Welcome to AdPlay Stall","You are now experiencing AdPlay's Location Ads");
            }
        });
    }

    @Override
    public void onBlueDotPointServiceStop() {
        Log.d("BDTestService", "Blue dot point service stop");
    }

    @Override
    public void onBlueDotPointServiceError(BDError bdError) {
            // Errors are only logged, and nothing here stops or restarts the engine.
            Log.d("BEACONERROR", bdError.toString());
    }

    @Override
    public void onRuleUpdate(List<ZoneInfo> zoneInfoList) {
        // A dialog is shown only when the rule list is null or empty. Non-empty updates are
        // ignored. Where the system gives this service no window, a notification tells instead.
        if (zoneInfoList == null || zoneInfoList.isEmpty()) {
            // A Service context carries no activity window token, which is why show() below may
            // fail with BadTokenException.
            AlertDialog alertDialog = new AlertDialog.Builder(BDTestService.this)
                    .setTitle("Information")
                    .setMessage("Empty rule")
                    .setPositiveButton("OK", null)
                    .create();
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                fireNotification("Information", "Empty rule");
                // Returning skips the findViewById below, which would otherwise run on a dialog
                // whose views were never created.
                return;
            }
            ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }


    /**
     * Any exception while building or showing the dialog is logged, so a failed dialog does not
     * stop the notification that follows it.
     */
    private void fireDialog(String title, String message) {

        try {
            // Built on the service context, so show() is the step most likely to throw here.
            AlertDialog alertDialog = new AlertDialog.Builder(BDTestService.this).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        catch (Exception ex) {
            Log.w("BDTestService", "Dialog not shown: " + title, ex);
        }
    }

    private  void fireNotification(String title, String message) {
        // Casting the millisecond clock to int keeps its low 32 bits, so notifications raised in
        // different milliseconds get different ids and stack up. Two raised in the same
        // millisecond share an id, and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis();

        Intent intent = new Intent(BDTestService.this, MainActivity.class);
        // CLEAR_TOP removes any activities sitting above an existing MainActivity in its task when
        // the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that is updated in place. Since the intent carries no extras, every tap
        // opens MainActivity the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(BDTestService.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate pattern alternates off and on times in ms, so {500,500,500,500,500} waits,
        // buzzes, waits, buzzes, waits: two 500 ms pulses. The lights use opaque blue in ARGB, 1
        // ms on and 1 ms off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.d)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(getResources().getColor(android.R.color.primary_text_light))
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setLights(0xff0000ff,1,1)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // AutoCancel removes each notification when it is tapped, while untapped ones stay listed
        // under their separate ids.
        notificationManager.notify(notificationId, builder.build());
    }

}
