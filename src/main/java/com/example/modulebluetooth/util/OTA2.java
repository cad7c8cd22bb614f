/*
 * Connects a BLE wrapper to the jl_bt_ota OTA manager, so that the library's connect, send and
 * receive calls go through `BLE` and its GATT events. `load` registers `gattListener` and starts
 * service discovery. `onServicesDiscovered` then opens notifications, reports the connection,
 * clears the auth flag on timers, and requests an MTU. Outgoing data is cut into MTU-sized chunks,
 * and each chunk is retried. The upgrade callback stores the OTA type, progress, error code and
 * last message in fields, which callers poll through the getters.
 */
package com.example.modulebluetooth.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.tool.RcspOTA;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.Optional;

public class OTA2 extends BluetoothOTAManager {
    private BLE ble;
    private Handler handler;
    public OTA2(Context context,BLE ble) {
        super(context);
        this.ble = ble;
        // `new Handler()` binds to the looper of the calling thread, so this constructor must run
        // on a thread that has a Looper, and every delayed runnable below runs on that thread.
        this.handler = new Handler();

        // The library is told not to change the MTU itself; this class requests it in
        // `onServicesDiscovered` using the configured value.
        this.configure(BluetoothOTAConfigure.createDefault()
                .setPriority(0)
                .setUseAuthDevice(true)
                .setBleIntervalMs(1000)
                .setTimeoutMs(5000)
                .setMtu(20)
                .setMtu(500)
                .setNeedChangeMtu(false)
                .setUseReconnect(false)
        );
        // Library log lines are passed to an output that discards them.
        JL_Log.setLogOutput(new JL_Log.ILogOutput() {
            @Override
            public void output(String s) {
            }
        });

    }

    /**
     * Each call overwrites the previous text, so `getMessage` returns only the latest event.
     */
    public void putMessage(String msg){
        message = msg;
    }

    public boolean isAuthing() {
        return isAuthing;
    }
    public boolean isAuthed(){
        // With no connected device this is false; otherwise it depends on the library's
        // certification check for that device.
        return Optional.ofNullable(getConnectedDevice())
                .map(this::checkDeviceIsCertify)
                .orElse(false);
    }
    /**
     * Set when the post-discovery sequence starts and cleared by `onAuthFinish` 2000 ms later, so
     * a second discovery in that window does not restart the sequence.
     */
    boolean isAuthing = false;
    Runnable onAuthFinish = ()->isAuthing=false;
    public void load(){
        // The listener is added before discovery is triggered, so its `onServicesDiscovered`
        // receives the result.
        ble.addGattCallback(gattListener);
        if (!isAuthing() && !isAuthed()){
            Optional.ofNullable(getConnectedBluetoothGatt()).ifPresent(BluetoothGatt::discoverServices);
        }
    }
    public void unload(){
        // The device is disconnected only when it was authenticated. After `release` a new `load`
        // is needed.
        if (isAuthed()){
            ble.disconnect(getConnectedDevice());
        }
        ble.removeGattCallback(gattListener);
        release();
    }
    public int getMtu(){
        return ble.getMtu(getConnectedDevice());
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        // Takes the first value of the BLE wrapper's connected-device map and returns null when it
        // is empty; with several devices, the choice follows the map's iteration order.
        return Utils.first(ble.getConnectedDevices().values());
    }

    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        return Optional.ofNullable(getConnectedDevice())
                .map(ble::getGATT)
                .orElse(null);
    }

    @Override
    public void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // The device is registered with the wrapper before `connect`, so later lookups by device
        // can find it.
        ble.putDevice(bluetoothDevice);
        putMessage("connectBluetoothDevice: " + bluetoothDevice.getAddress());
        // Connection errors are reported through putMessage and to the library as disconnected, not
        // rethrown.
        try {
            ble.connect(context,bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
            putMessage("connectBluetoothDevice: " + e.getMessage());
            onBtDeviceConnection(bluetoothDevice, 0);
        }
    }

    @Override
    public void disconnectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        putMessage("disconnectBluetoothDevice: " + bluetoothDevice.getAddress());
        try {
            ble.disconnect(bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
            putMessage("disconnectBluetoothDevice: " + e.getMessage());
        }
    }
    // Retries the write with a doubling delay until it exceeds 100 ms
    private boolean sendDataToDeviceWithTry(BluetoothDevice device,byte[] data, int delay){
        // Starting from a delay of 1, attempts run at 1, 2, 4, 8, 16, 32 and 64 ms, which is 7
        // tries and about 127 ms of sleep; the next delay of 128 stops it with false.
        if (delay > 100) return false;
        Utils.sleep(delay);
        try {
            if (ble.writeValueForCharacteristic(
                    device,
                    BluetoothConstant.UUID_SERVICE,
                    BluetoothConstant.UUID_WRITE,
                    data)) return true;
        } catch (Exception e) {
            // An exception while the device is still connected falls through to the next retry;
            // once the device is disconnected the chunk fails at once.
            if (!ble.isConnected(device)) return false;
        }
        Log.e(TAG, "sendDataToDevice: " + delay);
        return sendDataToDeviceWithTry(device,data,delay * 2);
    }
    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // Chunks are MTU minus the 3-byte ATT write header, e.g. an MTU of 23 turns 50 bytes into
        // 20, 20 and 10. The first failed chunk ends the send, while earlier chunks stay sent. The
        // retry sleeps block the calling thread.
        for (byte[] d: Utils.split(data,getMtu() - 3)){
            if (!sendDataToDeviceWithTry(device,d,1)) return false;
        }
        return true;
    }
    /**
     * State 1 tells the library the device is connected; this is delayed so notifications are
     * enabled first.
     */
    Runnable onConnectedFinish = ()-> onBtDeviceConnection(getConnectedDevice(),1);
    Runnable openNotify = ()->{
        try {
            ble.setSimpleNotify(getConnectedDevice(),BluetoothConstant.UUID_SERVICE,BluetoothConstant.UUID_NOTIFICATION);
        } catch (Exception e) {
            // A failure is recorded in errCode and message instead of being thrown, because this
            // runs on the handler, and the connection is then not reported.
            handler.removeCallbacks(onConnectedFinish);
            errCode = 0x5001;
            message = e.getMessage();
        }
    };
    private BluetoothGattCallback gattListener = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "onConnectionStateChange: " + newState + ":" + ble.isConnected(gatt.getDevice()) );
            putMessage("onConnectionStateChange: " + status + ":" + newState);
            // A raw connected state is not passed on; the library learns of the connection only
            // through `onConnectedFinish` after services are discovered.
            if (BluetoothGatt.STATE_CONNECTED == newState) return;
            onBtDeviceConnection(gatt.getDevice(),toJLState(newState));

        }
        // Maps Android connection states to the library's codes: disconnected and disconnecting
        // give 0, connecting gives 3, and any other state gives 2.
        public int toJLState(int state){
            switch (state){
                case BluetoothGatt.STATE_CONNECTED:
                    return 1;
                case BluetoothGatt.STATE_DISCONNECTED:
                case BluetoothGatt.STATE_DISCONNECTING:
                    return 0;
                case BluetoothGatt.STATE_CONNECTING:
                    return 3;
                default:
                    return 2;
            }
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU results are forwarded so the library can resize its data blocks.
            onBleDataBlockChanged(gatt.getDevice(), mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "onServicesDiscovered: ");
            putMessage("onServicesDiscovered: " + status);
            // Skips the sequence when it is already running or the device is already
            // authenticated.
            if (isAuthing() || isAuthed()) return;

            // Each runnable is removed before it is posted, so repeated discoveries leave only one
            // pending copy. Notifications open at 100 ms, the connection is reported at 500 ms,
            // and `isAuthing` clears at 2000 ms.
            handler.removeCallbacks(openNotify);
            handler.postDelayed(openNotify,100);
            handler.removeCallbacks(onConnectedFinish);
            handler.postDelayed(onConnectedFinish,500);
            isAuthing = true;
            handler.removeCallbacks(onAuthFinish);
            handler.postDelayed(onAuthFinish,2000);

            ble.requestMtu(gatt.getDevice(),getBluetoothOption().getMtu());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notification payloads are handed to the library unchanged for its protocol parsing.
            onReceiveDeviceData(gatt.getDevice(), characteristic.getValue());
        }
    };

    IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            // The unqualified call goes to this callback's own `onProgress`, resetting the type
            // and progress to 0.
            onProgress(0,0);
            putMessage("onStartOTA");

        }

        @Override
        public void onNeedReconnect(String s, boolean b) {
            putMessage("onNeedReconnect: " + s + ":" + b);
        }

        @Override
        public void onProgress(int otaType, float otaProgress) {
            Log.e(TAG, "onProgress: " + otaType + ":" + otaProgress );
            putMessage("onProgress: " + otaType + ":" + otaProgress);
            // These fields are written here and read by the polling getters below.
            OTA2.this.otaType       = otaType;
            OTA2.this.otaProgress   = otaProgress;

        }

        @Override
        public void onStopOTA() {
            putMessage("onStopOTA");
            // Type -1 with progress 100 marks the run as finished, and the error code is cleared.
            onProgress(-1,100);
            errCode = 0;
            message = "stop OTA";
        }

        @Override
        public void onCancelOTA() {
            putMessage("onCancelOTA");
        }

        @Override
        public void onError(BaseError baseError) {
            // An error after upgrade progress passes 99.5, e.g. at 99.8, is treated as a normal
            // stop instead of a failure.
            if (isUpgrading() && getOtaProgress() > 99.5){
                onStopOTA();
                return;
            }
            errCode = baseError.getCode();
            message = baseError.getMessage();
        }
    };
    int otaType = -1;
    float otaProgress = 0;
    public int getOtaType(){
        // The stored type is reported only while the library says an OTA is active; otherwise it
        // is -1. Type 0 is uploading and type 1 is upgrading.
        return isOTA() ? otaType : -1;
    }

    public boolean isUploading(){
        return getOtaType() == 0;
    }
    public boolean isUpgrading(){
        return getOtaType() == 1;
    }

    public float getOtaProgress() {
        return otaProgress;
    }
    int errCode = 0;

    public int getErrCode() {
        return errCode;
    }
    String message = "not started yet";

    public String getMessage() {
        return message;
    }

    public void startOTA(String firmwarePath){
        // The error code and message are reset before the library starts, so the getters do not
        // show the previous run. The message is set to a fixed status text.
        errCode = 0;
        message = "正在升级";
        getBluetoothOption().setFirmwareFilePath(firmwarePath);
        startOTA(upgradeCallback);
    }

    public void reboot(){
        // Reflection finds the first field of type `RcspOTA` on this object or its superclasses,
        // and the reboot result is ignored.
        Utils.getFieldByType(this, RcspOTA.class)
                .rebootDevice(new IActionCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(BaseError baseError) {

                    }
                });
    }
}
