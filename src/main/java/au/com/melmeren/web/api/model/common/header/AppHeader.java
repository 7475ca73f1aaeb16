/*
 * Holds, with setters only, the request header's credential, version and platform strings, each
 * stored as given, nulls included.
 */
package au.com.melmeren.web.api.model.common.header;

/**
 * Who asks: the credentials, the app's version and the platform.
 */
public class AppHeader {
    private String apiId;
    private String appId;
    private String appKey;
    private String appVersion;
    private String platform;

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
