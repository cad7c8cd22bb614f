package com.jieli.jl_bt_ota.model.response;

import org.json.JSONObject;

/**
 * Stand-in for the JieLi OTA SDK: the device's own information, read from the JSON text of its
 * target-info reply (format at the top of BluetoothOTAManager).
 */
public class TargetInfoResponse {
    private final JSONObject info;

    public TargetInfoResponse(JSONObject info) {
        this.info = info;
    }

    public boolean isMandatoryUpgrade() {
        return info.optBoolean("mandatoryUpgrade");
    }

    public String getName() {
        return info.optString("name");
    }

    public String getCustomVersionMsg() {
        return info.optString("customVersionMsg");
    }

    public int getProjectCode() {
        return info.optInt("projectCode");
    }

    public String getProtocolVersion() {
        return info.optString("protocolVersion");
    }

    public int getVersionCode() {
        return info.optInt("versionCode");
    }

    public String getVersionName() {
        return info.optString("versionName");
    }

    public int getVolume() {
        return info.optInt("volume");
    }
}
