/*
 * Mutable device description with defaults. ChannelService.buildDeviceInfo overwrites most fields,
 * including OS and model.
 */
package app.model;

public class DeviceInfo {
    public String hardwareCode = "Z014";
    public String clientCode = "C00001P00005A";
    public String packageName;
    public String versionCode;
    public String ipAddress;
    public String osVersion = "Android6.0";
    public String deviceModel = "Note2";
    public String subscriberId;
}
