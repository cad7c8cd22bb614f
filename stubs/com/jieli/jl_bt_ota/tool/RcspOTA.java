package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.nio.ByteBuffer;

/**
 * Stand-in for the JieLi OTA SDK's command tool: builds the stand-in's own frames (format at the
 * top of BluetoothOTAManager) and sends them through the manager's transport.
 */
public class RcspOTA {
    public static final int AUTH = 1;
    public static final int TARGET_INFO = 2;
    public static final int FIRMWARE = 3;
    public static final int REBOOT = 4;
    public static final int HEADER = 3;
    public static final int ERROR_SEND = 0x3001;

    private final BluetoothOTAManager manager;

    public RcspOTA(BluetoothOTAManager manager) {
        this.manager = manager;
    }

    public static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(HEADER + payload.length)
                .put((byte) type).putShort((short) payload.length).put(payload).array();
    }

    public boolean send(BluetoothDevice device, int type, byte[] payload) {
        return device != null && manager.sendDataToDevice(device, frame(type, payload));
    }

    public void rebootDevice(IActionCallback<Boolean> callback) {
        if (send(manager.getConnectedDevice(), REBOOT, new byte[0])) {
            callback.onSuccess(true);
        } else {
            callback.onError(new BaseError(ERROR_SEND, "reboot frame not sent"));
        }
    }
}
