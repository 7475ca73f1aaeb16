package au.com.melmeren.point.net.engine;

import au.com.melmeren.util.Version;

/**
 * Fixed values shared by the engine: the platform name and device label sent in requests, feature
 * switches, and the SDK version sent with rule requests.
 */
public final class PointServiceConstants
{
  public static final String PLATFORM = "Android";
  /**
   * Avoids repeating the maker's name. A maker "Acme" with model "Acme X1" gives "Acme X1", and
   * with model "X1" gives "Acme X1".
   */
  public static final String DEVICE_MODEL = android.os.Build.MODEL
                                                .startsWith(android.os.Build.MANUFACTURER)
                                            ? android.os.Build.MODEL
                                            : android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
  public static final boolean USE_STARVATION_CONTROL = true;
  public static final boolean USE_SAFE_TOGGLE_DISTANCE = true;
  public static final boolean USE_TLS12_SOCKET_FACTORY = true;
  public static final boolean MOTION_TRACK_ENABLED = true;
  protected static final Version CURRENT_VERSION = new Version(1, 9, 5);
}
