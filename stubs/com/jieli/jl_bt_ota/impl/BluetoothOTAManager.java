package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.RcspOTA;
import com.jieli.jl_bt_ota.util.JL_Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the JieLi OTA SDK's manager (no registry serves the SDK). The chip's own protocol
 * and its authentication are the maker's and are not rebuilt: this manager does the upgrade over
 * the transport the subclass gives it (sendDataToDevice out, onReceiveDeviceData in), in a plain
 * frame format of its own:
 * <pre>
 *   type (1 byte) | payload length (2 bytes, big-endian) | payload
 *   1 AUTH         app to device, empty: the device counts as certified once it is sent
 *   2 TARGET_INFO  app to device, empty: asks for the device's information;
 *                  device to app: UTF-8 JSON text {"name", "versionName", "versionCode",
 *                  "projectCode", "protocolVersion", "customVersionMsg", "volume",
 *                  "mandatoryUpgrade"}
 *   3 FIRMWARE     app to device: the next piece of the firmware file
 *   4 REBOOT       app to device, empty: restart the device
 * </pre>
 * A frame may arrive split over several writes or notifications.
 */
public abstract class BluetoothOTAManager {
    public static final int ERROR_NOT_CERTIFIED = 0x1001;
    public static final int ERROR_FILE = 0x1002;

    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    private final RcspOTA rcspOTA = new RcspOTA(this);
    private BluetoothOTAConfigure option = BluetoothOTAConfigure.createDefault();
    private BluetoothDevice device;
    private boolean certified;
    private TargetInfoResponse deviceInfo;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int blockSize = 23;
    private volatile boolean ota;
    private volatile Thread upgrade;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure option) {
        this.option = option;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    private boolean isDevice(BluetoothDevice other) {
        return device != null && other != null && device.getAddress().equals(other.getAddress());
    }

    /** status 1 is connected; any other status forgets the device. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        JL_Log.i(TAG, "onBtDeviceConnection: " + (device == null ? null : device.getAddress()) + ":" + status);
        if (device == null) {
            return;
        }
        if (status != 1) {
            if (isDevice(device)) {
                forget();
            }
            return;
        }
        this.device = device;
        deviceInfo = null;
        received.reset();
        certified = !option.isUseAuthDevice() || rcspOTA.send(device, RcspOTA.AUTH, new byte[0]);
        rcspOTA.send(device, RcspOTA.TARGET_INFO, new byte[0]);
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int mtu, int status) {
        JL_Log.i(TAG, "onBleDataBlockChanged: " + mtu + ":" + status);
        blockSize = mtu;
    }

    public synchronized void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (!isDevice(device) || data == null) {
            return;
        }
        received.write(data, 0, data.length);
        for (byte[] frame : RcspOTA.takeFrames(received)) {
            if (frame[0] == RcspOTA.TARGET_INFO) {
                try {
                    deviceInfo = new TargetInfoResponse(new JSONObject(new String(RcspOTA.payload(frame), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    JL_Log.i(TAG, "target info: " + e.getMessage());
                }
            }
        }
    }

    public boolean checkDeviceIsCertify(BluetoothDevice device) {
        return certified && isDevice(device);
    }

    public boolean isOTA() {
        return ota;
    }

    public TargetInfoResponse getDeviceInfo() {
        return deviceInfo;
    }

    public void startOTA(IUpgradeCallback callback) {
        BluetoothDevice target = getConnectedDevice();
        if (target == null || !checkDeviceIsCertify(target)) {
            callback.onError(new BaseError(ERROR_NOT_CERTIFIED, "no certified device connected"));
            return;
        }
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(new File(option.getFirmwareFilePath()).toPath());
        } catch (Exception e) {
            callback.onError(new BaseError(ERROR_FILE, "firmware file not read: " + option.getFirmwareFilePath()));
            return;
        }
        ota = true;
        callback.onStartOTA();
        upgrade = new Thread(() -> send(target, firmware, callback));
        upgrade.start();
    }

    private void send(BluetoothDevice target, byte[] firmware, IUpgradeCallback callback) {
        int piece = Math.max(1, blockSize - 3 - RcspOTA.HEADER);
        for (int offset = 0; offset < firmware.length; offset += piece) {
            if (upgrade != Thread.currentThread()) {
                callback.onCancelOTA();
                return;
            }
            byte[] data = Arrays.copyOfRange(firmware, offset, Math.min(firmware.length, offset + piece));
            if (!rcspOTA.send(target, RcspOTA.FIRMWARE, data)) {
                callback.onError(new BaseError(RcspOTA.ERROR_SEND, "firmware frame not sent at " + offset));
                ota = false;
                return;
            }
            callback.onProgress(1, (offset + data.length) * 100f / firmware.length);
        }
        callback.onStopOTA();
        ota = false;
    }

    private void forget() {
        device = null;
        certified = false;
        deviceInfo = null;
    }

    public void release() {
        upgrade = null;
        ota = false;
        forget();
    }
}
