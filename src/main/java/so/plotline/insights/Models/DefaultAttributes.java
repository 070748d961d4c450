/*
 * Holds device and app details as plain strings. os and androidVersion get their values at
 * construction, and the other fields start empty until assigned.
 */
package so.plotline.insights.Models;

import android.os.Build;

/**
 * Device and app details sent as the user's default attributes.
 */
public class DefaultAttributes {
    public String os = "ANDROID";
    /**
     * Build.VERSION.RELEASE is checked for null so that this field is never null.
     */
    public String androidVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    /**
     * These start as empty strings and change only through the setters below or by direct
     * assignment.
     */
    public String appVersion = "";
    public String appVersionCode = "";
    public String sdkVersion = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";

    /**
     * os and androidVersion have getters but no setters.
     */
    public String getOs() { return os; }
    public String getAndroidVersion() { return androidVersion; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getAppVersionCode() { return appVersionCode; }
    public void setAppVersionCode(String appVersionCode) { this.appVersionCode = appVersionCode; }

    public String getSdkVersion() { return sdkVersion; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getDeviceManufacturer() { return deviceManufacturer; }
    public void setDeviceManufacturer(String deviceManufacturer) { this.deviceManufacturer = deviceManufacturer; }
}
