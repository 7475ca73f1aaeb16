/*
 * Holds the device half of a rule request. The class has setters but no getters, so its fields are
 * read only by reflection, as a JSON serializer does. The tests find them under the field names in
 * the request's info object.
 */
package au.com.melmeren.web.api.model.rules;

/**
 * The device part of a rule request.
 */
public class DeviceRequestInfo {
    private String installRef;
    private String interactive;
    private String deviceId;
    private String deviceModel;
    private Long timestamp;
    private String osVersion;
    /**
     * A primitive, so it is 0 when never set, while the boxed fields stay null.
     */
    private float speed;

    public void setInstallRef(String installRef) {
        this.installRef = installRef;
    }

    public void setInteractive(String interactive) {
        this.interactive = interactive;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
