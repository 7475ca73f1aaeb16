package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Main class that users can interact with to manage point services.
 *
 */

public final class ServiceManager {

    /**
     * Singleton that keeps the application context and the service Intent in statics, so every
     * instance method relies on the first context that passed validation.
     */
    private static final String TAG = ServiceManager.class.getSimpleName();

    static final int MAX_CHARS_FOR_ONE_LINE_NOTIFICATION = 50;

    public static boolean DEBUG_MODE = true;

    private static ServiceManager instance;

    private static Context _context = null;

    private static Intent service;

    private Class notificationActivity;
    private Notification foregroundServiceNotification;
    private boolean isNotificationForAllAPI;
    Intent receivedIntent;
    int notificationResourceID = -1; // icon resource for message notifications; -1 uses the default icon

    /**
     * List of ServiceStatusListeners.
     */
    final CopyOnWriteArrayList<ServiceStatusListener> serviceStatusListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ApplicationNotificationListener> applicationNotificationListeners = new CopyOnWriteArrayList<>();
    private ArrayList<ZoneInfo> zoneInfos = new ArrayList<>(); // all zones

    private BroadcastReceiver serviceStatusReceiver = new ServiceStatusReceiver(this);

    /**
     * ServiceManager private Constructor which initialise service and context.
     */
    private ServiceManager(Context context) {
        // An invalid context leaves both _context and service unset until getInstance is given a
        // valid one.
        if (au.com.melmeren.point.net.engine.util.ContextValidator.isValid(context)) {
            // Only the first valid context is kept; contexts passed to later calls are ignored.
            // The application context is stored because it outlives any calling component.
            if (_context == null) {
                _context = context.getApplicationContext();
            }
            service = new Intent(_context, BlueDotPointService.class);
        }
    }

    /**
     * Get the singleton instance of ServiceManager.
     * ServiceManager is used to control the point services.
     *
     * @param context The context.
     *
     * @return The instance of the ServiceManager.
     */
    public static ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context);
        } else if (_context == null && au.com.melmeren.point.net.engine.util.ContextValidator.isValid(context)) {
            // The first call's context was invalid: this valid one sets the manager up.
            _context = context.getApplicationContext();
            service = new Intent(_context, BlueDotPointService.class);
        }
        return instance;
    }

    /**
     * Delivers the last stored status broadcast to every registered listener, then clears it so
     * each status is delivered at most once. An unknown action is dropped without notifying
     * anyone.
     */
    final void handleIntent() {
        if ( this.receivedIntent != null ) {
            String action = this.receivedIntent.getAction();

            if (BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)) {
                for (ServiceStatusListener serviceStatusListener : serviceStatusListeners) {
                    serviceStatusListener.onBlueDotPointServiceStartedSuccess();
                }

            } else if (BlueDotPointService.SERVICE_ERROR.equals(action)) {
                // The error is whatever the "bluedot_error" extra holds, and is null when the
                // extra is absent.
                BDError error = this.receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
                for (ServiceStatusListener serviceStatusListener : serviceStatusListeners) {
                    serviceStatusListener.onBlueDotPointServiceError(error);
                }

            } else if (BlueDotPointService.SERVICE_STOPPED.equals(action)) {
                for (ServiceStatusListener serviceStatusListener : serviceStatusListeners) {
                    serviceStatusListener.onBlueDotPointServiceStop();
                }
            }

            this.receivedIntent = null;
        }
    }

    /**
     * Replays a pending status only to the given listener and consumes it, so listeners already
     * registered never see that status.
     */
    private void handleIntent(ServiceStatusListener serviceStatusListener) {
        if ( this.receivedIntent != null ) {
            String action = this.receivedIntent.getAction();

            if(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(action)) {
                serviceStatusListener.onBlueDotPointServiceStartedSuccess();
            } else if(BlueDotPointService.SERVICE_ERROR.equals(action)) {
                BDError error = this.receivedIntent.getParcelableExtra(BlueDotPointService.EXTRA_ERROR);
                serviceStatusListener.onBlueDotPointServiceError(error);
            } else if(BlueDotPointService.SERVICE_STOPPED.equals(action)) {
                serviceStatusListener.onBlueDotPointServiceStop();
            }

            this.receivedIntent = null;
        }
    }

    /**
     * Resets only the zone list and the pending status. Listeners, notification settings and the
     * receiver registration are kept.
     */
    static void serviceManagerClean() {
        if (instance != null) {
            instance.setZoneInfos(new ArrayList<ZoneInfo>());
            instance.receivedIntent = null;
        }
    }

    /**
     * Subscribe to be notified of point service status changes.
     *
     * @param serviceStatusListener Instance of class implementing {@link ServiceStatusListener} interface/protocol.
     */
    public void addBlueDotPointServiceStatusListener(ServiceStatusListener serviceStatusListener) {
        // Null listeners and listeners already in the list are ignored, so a listener is never
        // called twice for one event.
        if ( serviceStatusListener != null ) {
            if ( !serviceStatusListeners.contains(serviceStatusListener) ) {

                // This runs before the add, so a status that arrived before anyone was listening
                // goes to this new listener alone and is then cleared.
                handleIntent(serviceStatusListener);

                serviceStatusListeners.add(serviceStatusListener);
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect who gets notified.
     */
    protected CopyOnWriteArrayList<ApplicationNotificationListener> getApplicationNotificationListeners() {
        return applicationNotificationListeners;
    }

    Notification getForegroundServiceNotification() {
        return foregroundServiceNotification;
    }

    /**
     * Returns the installation identifier, creating and storing one if none exists yet.
     *
     * @return the installation identifier.
     */
    public String getInstallRef() {
        // The first call creates and persists an identifier; every later call returns that stored
        // value.
        GlobalValueStore globalValueStore = GlobalValueStore.getInstance(_context);

        String installRef = globalValueStore.getInstallRef();

        if (installRef == null) {
            InstallationUuid uuid = new InstallationUuid();
            installRef = uuid.getID();

            globalValueStore.setInstallRef(installRef);
        }

        return installRef;
    }

    /**
     * Gets the custom message notification activity.
     *
     * @return notification activity.
     */
    Class getNotificationActivity(){
        return notificationActivity;
    }

    /**
     * Gets the resourceID of the icon to be used in the message notification display.
     *
     * @return the resourceID of type int.
     */
    int getNotificationResourceID(){
        return notificationResourceID;
    }

    /**
     * Returns the SDK version.
     *
     * @return The SDK Version.
     */
    public String getSdkVersion() {
        return PointServiceConstants.CURRENT_VERSION.toString();
    }

    protected CopyOnWriteArrayList<ServiceStatusListener> getServiceStatusListeners() {
        return serviceStatusListeners;
    }

    /**
     * Returns the current list object. setZoneInfos replaces the list instead of changing it, so a
     * reference taken earlier keeps the old zones.
     */
    public ArrayList<ZoneInfo> getZonesAndFences() {
        return zoneInfos;
    }

    /**
     * Checks if the point service is configured to restart.
     *
     * @return configured to restart or not.
     */
    public boolean isBlueDotPointServiceConfiguredToRestart() {
        // Reads the static flag maintained by BlueDotPointService, not a state held here.
        return BlueDotPointService.isSticky;
    }

    /**
     * Checks if the point service is currently running.
     *
     * @return true if the point service is currently running, otherwise false.
     */
    public boolean isBlueDotPointServiceRunning() {
        return BlueDotPointService.isStarted;
    }

    boolean isNotificationForAllAPI() {
        return isNotificationForAllAPI;
    }

    /**
     * Reads the stored disabled state for the id, whether or not the service is running.
     */
    public boolean isZoneDisabledByApplication(String fenceId) {
        return GlobalValueStore.getInstance(_context).isZoneDisabled(fenceId);
    }

    /**
     * Notify the SDK of a received push data payload.
     * The payload is only handled while the point service is running.
     *
     * @param payload The push data payload in the Map object
     */
    public void notifyPushUpdate(final Map<String, String> payload) {
        // A payload that arrives while the service is not running is dropped, not queued.
        if (isBlueDotPointServiceRunning()) {
            PointEngine.getInstance(_context).handleSyncRules(payload);
        }
    }

    /**
     * The three actions match the ones handled in handleIntent. Each registration must be paired
     * with unRegisterReceiver on the same _context.
     */
    void registerReceiver(){
         /* register to local broadcastreceiver */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BlueDotPointService.SERVICE_STOPPED);
        intentFilter.addAction(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL);
        intentFilter.addAction(BlueDotPointService.SERVICE_ERROR);
        LocalBroadcastManager.getInstance(_context).registerReceiver(this.serviceStatusReceiver,intentFilter);

    }
    public void registerService(Class cls){
        AuthenticationStore.getInstance(_context).registerServiceClass(cls);
    }

    /**
     * Unsubscribe for point service status changes.
     *
     * @param serviceStatusListener Instance of class implementing {@link ServiceStatusListener} interface/protocol.
     */
    public void removeBlueDotPointServiceStatusListener(ServiceStatusListener serviceStatusListener) {
        serviceStatusListeners.remove(serviceStatusListener);
    }

    /**
     * Starts the point service with the given credentials.
     *
     * @param apiId The APIId.
     * @param apiSecret The APISecret.
     * @param appId The application Id.
     * @param listener The Service status listener.
     * @param invokedByApplication Passed to the service as its background mode flag.
     */
    public void sendAuthenticationRequest(// Authentication api
                                          String apiId,
                                          String apiSecret,
                                          String appId,
                                          ServiceStatusListener listener,
                                          boolean invokedByApplication
    ) {
        // The listener is added before the service starts, so a status broadcast sent soon after
        // startup can still reach it.
        addBlueDotPointServiceStatusListener(listener);

        AuthenticationStore authenticationStore = AuthenticationStore.getInstance(_context);
        authenticationStore.setCredentials(apiId, apiSecret, appId);
        // A null install reference replaces any reference set by an earlier call.
        authenticationStore.setInstallRef(null);

        // The shared static Intent keeps its extras between calls. Every overload therefore sets
        // "background_mode" itself, so a value from an earlier start is never reused.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, invokedByApplication);
        _context.startService(service);
    }

    /**
     * Starts the point service with the given credentials.
     *
     * @param apiId     The APIId.
     * @param apiSecret   The APISecret.
     * @param appId The application Id.
     * @param listener  The Service status listener.
     */
    public void sendAuthenticationRequest(// Authentication api
                                          String apiId,
                                          String apiSecret,
                                          String appId,
                                          ServiceStatusListener listener
    ) {
        addBlueDotPointServiceStatusListener(listener);

        AuthenticationStore authenticationStore = AuthenticationStore.getInstance(_context);
        authenticationStore.setCredentials(apiId, apiSecret, appId);
        authenticationStore.setInstallRef(null);

        // This overload always starts the service with background mode off.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
        _context.startService(service);
    }

    /**
     * Starts the point service with the given credentials.
     *
     * @param apiId    The APIId.
     * @param apiSecret  The APISecret.
     * @param appId The application Id.
     * @param listener The Service status listener.
     * @param installRef The installation identifier.
     *
     */
    public void sendAuthenticationRequest(// Authentication api
                                          String apiId,
                                          String apiSecret,
                                          String appId,
                                          ServiceStatusListener listener,
                                          String installRef
    ) {
        addBlueDotPointServiceStatusListener(listener);

        AuthenticationStore authenticationStore = AuthenticationStore.getInstance(_context);
        authenticationStore.setCredentials(apiId, apiSecret, appId);
        authenticationStore.setInstallRef(installRef);

        // The install reference is stored exactly as given, including null.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, false);
        _context.startService(service);
    }

    /**
     * Starts the point service with the given credentials.
     *
     * @param apiId The APIId.
     * @param apiSecret The APISecret.
     * @param appId The application Id.
     * @param listener The Service status listener.
     * @param invokedByApplication Passed to the service as its background mode flag.
     * @param installRef The installation identifier.
     *
     */
    public void sendAuthenticationRequest(// Authentication api
                                          String apiId,
                                          String apiSecret,
                                          String appId,
                                          ServiceStatusListener listener,
                                          boolean invokedByApplication,
                                          String installRef
    ) {
        addBlueDotPointServiceStatusListener(listener);

        AuthenticationStore authenticationStore = AuthenticationStore.getInstance(_context);
        authenticationStore.setCredentials(apiId, apiSecret, appId);
        authenticationStore.setInstallRef(installRef);

        // The flag goes onto the shared Intent, so a later stopService uses the same Intent with
        // this extra still set.
        service.putExtra(BlueDotPointService.EXTRA_BACKGROUND_MODE, invokedByApplication);
        _context.startService(service);
    }

    /**
     * Sets the custom message notification display activity.
     *
     * @param clazz activity opened when a message notification is tapped
     */
    public void setCustomMessageAction(Class clazz){
        notificationActivity = clazz;
    }

    /**
     * Here we set Notification Properties.
     *
     * @param icon             icon resource
     * @param title            title of the notification
     * @param body             body text of the notification
     * @param intent           intent to be performed on clicking particular notification
     * @param showForAllAPILevels whether the notification is used for all API levels
     */
    public void setForegroundServiceNotification(int icon, String title, String body, PendingIntent intent, boolean showForAllAPILevels) {

        if (icon == -1) {
            //default icon
            icon = android.R.drawable.ic_notification_overlay;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_context);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(icon);

        if (body == null || body.length() < MAX_CHARS_FOR_ONE_LINE_NOTIFICATION) {
            notificationBuilder.setContentText(body);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            notificationBuilder.setStyle(bigTextStyle);
        }

        // With a null intent, tapping the notification opens nothing.
        if (intent != null) {
            notificationBuilder.setContentIntent(intent);
        }

        foregroundServiceNotification = notificationBuilder.build();
        isNotificationForAllAPI = showForAllAPILevels;
   }

    /**
     * Here we set Notification Properties.
     *
     * @param notification Notification with custom properties.
     * @param showForAllAPILevels whether the notification is used for all API levels
     */
    public void setForegroundServiceNotification(Notification notification, boolean showForAllAPILevels) {
        // The notification is stored as given, with no defaults applied.
        foregroundServiceNotification = notification;
        isNotificationForAllAPI = showForAllAPILevels;
    }

    /**
     * Sets the icon resource used for message notifications.
     *
     * @param id The icon resource ID
     */
    public void setNotificationIDResourceID(int id){
        notificationResourceID = id;
    }

    /**
     * The request is ignored unless the service is running and zones have been loaded. It is not
     * stored for later.
     */
    public void setZoneDisableByApplication(String geofenceTriggerID, boolean isFenceDisabled) {

        if (isBlueDotPointServiceRunning() && zoneInfos.size() > 0) {
            ZoneManager zoneManager = ZoneManager.getInstance(_context);
            zoneManager.setZoneDisabled(geofenceTriggerID, isFenceDisabled);
        }
    }

    protected void setZoneInfos(ArrayList<ZoneInfo> zoneInfos) {
        this.zoneInfos = zoneInfos;
    }

    public void stopPointService() {
        // The Intent is set with the first valid context; without one nothing was started from
        // here, so there is nothing to stop.
        if (service == null) {
            return;
        }

        _context.stopService(service);
    }

    /**
     * Null listeners and duplicates are ignored, so each listener is notified at most once.
     */
    public void subscribeForApplicationNotification(final ApplicationNotificationListener listener) {
        if(listener != null && !applicationNotificationListeners.contains(listener)) {
            applicationNotificationListeners.add(listener);
        }
    }

    void unRegisterReceiver(){
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(serviceStatusReceiver);
    }
    public void unsubscribeForApplicationNotification(final ApplicationNotificationListener listener){
        // Null is ignored; removing a listener that is not in the list changes nothing.
        if(listener != null){
            applicationNotificationListeners.remove(listener);
        }
    }
}
