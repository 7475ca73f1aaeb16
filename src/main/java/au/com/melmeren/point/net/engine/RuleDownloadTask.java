/*
 * Network task that downloads rules. createRequest builds the request from the app settings, the
 * device state, the given location record and optional thresholds. onResponse accepts a
 * RuleResponse only when its version is in a fixed list and passes it to the callback. Every
 * failure, including a version mismatch or an ErrorResponse, goes to the callback's failure
 * method.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import au.com.melmeren.point.net.engine.device.DeviceIdentity;
import au.com.melmeren.point.net.engine.location.LocationRecord;
import au.com.melmeren.transport.http.response.ApiResponse;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.common.header.AppHeader;
import au.com.melmeren.web.api.model.error.ErrorResponse;
import au.com.melmeren.web.api.model.rules.DeviceRequestInfo;
import au.com.melmeren.web.api.model.rules.RuleRequest;
import au.com.melmeren.web.api.model.rules.RuleResponse;

import java.util.ArrayList;

final class RuleDownloadTask extends NetworkTask
{
  private static final String LOG_TAG = RuleDownloadTask.class.getSimpleName();
  private final Context context;
  private final RuleUpdateListener callback;
  private final LocationRecord pointSource;
  private final int distanceThreshold;
  private final int timeThreshold;

  /**
   * A threshold of -1 means it is left out of the request. The trigger is only logged and is not
   * stored.
   */
  public RuleDownloadTask(final Context context, final RuleUpdateListener callback,
                          final LocationRecord pointSource, final int distanceThreshold,
                          final int timeThreshold, final RuleDownloadReason trigger)
  {
      super(context);
      this.context = context;
      this.pointSource = pointSource;
      this.callback = callback;
      this.distanceThreshold = distanceThreshold;
      this.timeThreshold = timeThreshold;
      SdkLogger.log("SDK_RuleDownload_Triggered,"+trigger.toString(), context, false, true);
  }

  @Override
  ApiRequest createRequest()
  {
    RuleRequest request = new RuleRequest();

    final AppHeader header = new AppHeader();
    header.setApiId(SdkSettings.get(context).getApiId());
    header.setAppId(SdkSettings.get(context).getAppId());
    header.setAppKey(SdkSettings.get(context).getAppKey());
    header.setAppVersion(SdkSettings.get(context).getAppVersion());
    header.setPlatform(PointServiceConstants.PLATFORM);

    request.setHeader(header);
    request.setVersion(PointServiceConstants.CURRENT_VERSION);
    final DeviceRequestInfo info = new DeviceRequestInfo();
    PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    // Sent as the string "true" or "false". API 20 and later use isInteractive, and older versions
    // use isScreenOn.
    String interactive = String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn());
    SpeedInfo speedInfo = LocationHistory.getInstance().getLastSpeed();
    info.setInstallRef(ServiceManager.getInstance(context).getInstallRef());
    info.setInteractive(interactive);
    info.setDeviceId(DeviceIdentity.getDeviceId(this.context));
    // Joined with an underscore, unlike PointServiceConstants.DEVICE_MODEL, which uses a space and
    // leaves out a repeated maker name.
    info.setDeviceModel(Build.MANUFACTURER+"_"+Build.MODEL);
    if (pointSource != null)
    {
      // Without a location record the request has neither a timestamp nor a point.
      info.setTimestamp(pointSource.getTime());
    }
    info.setOsVersion(Build.VERSION.RELEASE);
    // speed is converted from m/s to km/h
    float speed = (speedInfo != null && !Float.isNaN(speedInfo.getSpeed()))? speedInfo.getSpeed()*3.6f:0.0f;
    info.setSpeed(speed);
    request.setInfo(info);


    // Optional fields
    if (this.pointSource != null)
    {
      request.setPoint(pointSource.getPoint());
    }
    if (this.distanceThreshold != -1)
    {
      request.setDistanceThreshold(this.distanceThreshold);
    }
    if (this.timeThreshold != -1)
    {
      request.setTimeThreshold(this.timeThreshold);
    }
    return new ApiRequest(request, ApiRequest.TYPE_RULES);
  }
  @Override
  void onFailure(final String errorCode)
  {
    callback.onRuleUpdatedFailure(errorCode);
  }

  @Override
  void onResponse(final String requestBody, final ApiResponse response)
  {
    if (response instanceof RuleResponse)
    {
      Version receivedVersion = response.getVersion();

      // Accepts 1.8.0 and 1.9.0 through 1.9.5. 1.9.5 is also the version sent in the request.
      // contains relies on Version.equals.
      ArrayList<Version> compatibleResponseVersions = new ArrayList<>();
      compatibleResponseVersions.add(new Version(1, 9, 5));
      compatibleResponseVersions.add(new Version(1, 9, 4));
      compatibleResponseVersions.add(new Version(1, 9, 3));
      compatibleResponseVersions.add(new Version(1, 9, 2));
      compatibleResponseVersions.add(new Version(1, 9, 1));
      compatibleResponseVersions.add(new Version(1, 9, 0));
      compatibleResponseVersions.add(new Version(1, 8, 0));

      // A mismatch is reported as a failure with a fixed message, and the rules are not passed on.
      if (!compatibleResponseVersions.contains(receivedVersion))
      {
        callback.onRuleUpdatedFailure("SDK version mismatch. Please contact Northwind Support if error persists");
      }
      else
      {
        this.callback.onRuleUpdatedSuccess((RuleResponse) response);

        Log.i(BlueDotPointService.TAG, "Rules downloaded");
      }
    }
    else if (response instanceof ErrorResponse)
    {
      callback.onRuleUpdatedFailure(((ErrorResponse) response).getMessage());
    }
  }
}
