package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import au.com.melmeren.point.net.engine.device.BatteryInfo;

/**
 * This is a background service that runs the SDK engines.
 * Each time this service is started, it determines from {@link #EXTRA_BACKGROUND_MODE} whether the
 * service is sticky or not sticky.
 */
public final class BlueDotPointService extends Service {

    /**
     * The result of starting the service successfully will be broadcast out on this topic
     */
    public static final String SERVICE_STARTED_SUCCESSFUL = "bluedot_point_service_started_successful";

    public static final String SERVICE_STOPPED = "bluedot_point_service_stopped";

    /**
     * Errors will be broadcast out on this topic
     */
    public static final String SERVICE_ERROR = "bluedot_point_service_error";


    /**
     * Start intent extra; when {@code true} the service is started as sticky.
     */
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";

    /**
     * The extra with "bluedot_error" will contain the error
     *
     * @see BlueDotPointService#SERVICE_ERROR
     */
    public static final String EXTRA_ERROR = "bluedot_error";
    /**
     * Foreground service notification
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 10001;
    /**
     * Log TAG
     */
    public static final String TAG = BlueDotPointService.class.getSimpleName();

    /**
     * Static, so the flag is shared by every instance of the service. It is reset to false both
     * when the service is created and when it is destroyed, and PointEngine sets it when rules
     * arrive, before their zones reach the app.
     */
    static boolean isStarted = false;
    private ControlEngine controlEngine;
    private static boolean isForeground = false;
    static boolean isSticky = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = false;
        // The receiver is registered before the engines start, and onDestroy unregisters it.
        ServiceManager.getInstance(BlueDotPointService.this).registerReceiver();

        controlEngine = ControlEngine.getInstance(getApplicationContext());
        controlEngine.start();
        showForegroundNotification();
        Log.i(TAG, "BlueDot service created.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // After a sticky service is restarted, the system passes a null intent. The app's registered
        // service is started, so it can attach its listeners again, and the service stays sticky.
        if (intent != null) {
            SdkLogger.log("SDK_Session_Begin", BlueDotPointService.this, true, true);
            SdkLogger.log("SDK_Device_Battery_Level_Begin," + BatteryInfo.getBatteryLevel(BlueDotPointService.this), BlueDotPointService.this, true, true);
            // A missing extra reads as false, so the service starts as not sticky.
            if (!intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false)) {
                isSticky = false;
                Log.i(TAG, "BlueDot service started as NOT_STICKY");
                return START_NOT_STICKY;
            }
        } else {
            AuthenticationStore.getInstance(this).startRegisteredService(this);
        }

        isSticky = true;
        Log.i(TAG, "BlueDot service started as STICKY");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Diagnostics are logged first, while the engines are still running.
        SdkLogger.log("BDPS onDestroy() " + SdkLogger.getDiagnostics(10), BlueDotPointService.this, true, true);
        hideForegroundNotification();
        super.onDestroy();
        if (null != controlEngine) {
            controlEngine.stop();
        }
        isStarted = false;
        ServiceManager.serviceManagerClean();
        ServiceManager.getInstance(BlueDotPointService.this).unRegisterReceiver();
        SessionMonitor.getInstance(BlueDotPointService.this).stop();
        SdkLogger.log("SDK_Device_Battery_Level_End," + BatteryInfo.getBatteryLevel(BlueDotPointService.this), BlueDotPointService.this, true, true);
        SdkLogger.log("SDK_Session_End", BlueDotPointService.this, true, true);
        SdkLogger.flush();
        Log.i(TAG, "BlueDot service destroyed.");
    }

    /**
     * Show foreground service notification base on SDK version.
     */
    private void showForegroundNotification() {
        // hideForegroundNotification checks only this flag.
        isForeground = ServiceManager.getInstance(this).isNotificationForAllAPI();
        if (!isAndroidO() && !isForeground) {
            return;
        }

        Notification notification = ServiceManager.getInstance(this).getForegroundServiceNotification();
        // With no notification, the service stays in the background even on Android O and later.
        if (notification != null) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Hide foreground service notification
     */
    private void hideForegroundNotification() {
        if (!isForeground) {
            return;
        }
        stopForeground(true);
        isForeground = false;
    }

    /**
     * Verify that on device running Android O Version or not.
     *
     * @return {@code true} if on device is running on Android O version or its preview
     */
    private boolean isAndroidO() {
        // Older than N_MR1
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return false;

        // O or newer
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            return true;

        // N_MR1: check for an O preview build
        try {
            // PREVIEW_SDK_INT is read reflectively. It is greater than 0 only on preview builds,
            // and an SDK without the field counts as not O.
            return Build.VERSION.class.getField("PREVIEW_SDK_INT").getInt(null) > 0;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        }
    }
}
