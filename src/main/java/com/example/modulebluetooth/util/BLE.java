/*
 * Keeps track of Bluetooth Low Energy peripherals found by a scan and of the GATT connections
 * opened to them, with every map keyed by device address. Scan results fill the device and RSSI
 * maps. connect opens a GATT handle whose events all go to one internal callback. That callback
 * records connection state, MTU, RSSI and notification values, then passes each event except RSSI
 * reads on to every registered listener. Service discovery starts by itself once a connection
 * comes up, and the discovery, write and notify methods work through the stored handle, so they
 * need a connection first.
 */
package com.example.modulebluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class BLE {
    /**
     * Limit handed to Utils.merge in putReceivedValue each time a notification value is added to a
     * device's set.
     */
    private static final int MAX_RECEIVED = 50;
    /**
     * Descriptor that setSimpleNotify writes to switch notifications on; a characteristic without
     * it only gets local registration.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Every scan result updates both the device entry and its RSSI, so a device seen again carries
     * its latest signal strength.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            putDevice(result.getDevice());
            putRssi(result.getDevice(), result.getRssi());
        }
    };

    /**
     * The single callback passed to every connectGatt call. It stores per-address state first and
     * then fans each event out to gattCallbacks, so listeners already see the updated state.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // An event without a device can't be keyed by address, so it is dropped, also for the
            // listeners.
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            Log.e("onMtuChanged: ", "" + mtu);
            putMtu(gatt.getDevice().getAddress(), mtu);

            for (BluetoothGattCallback bluetoothGattCallback : getGattCallbacks()) {
                bluetoothGattCallback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            // Any state other than connected, including connecting, stores false, so isConnected
            // turns true only after the stack reports a connection.
            putState(gatt.getDevice().getAddress(), BluetoothProfile.STATE_CONNECTED == newState);
            for (BluetoothGattCallback bluetoothGattCallback : getGattCallbacks()) {
                bluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
            }
            // Discovery starts after listeners have heard of the connection; its result comes
            // later through onServicesDiscovered.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                gatt.discoverServices();
            }

            // The handle is also closed on disconnecting: disconnect(BluetoothGatt) fires a
            // synthetic disconnecting event right after gatt.disconnect(), so the handle closes at
            // that moment without waiting for the stack's own disconnected event.
            if (BluetoothProfile.STATE_DISCONNECTING == newState ||
                    newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            // Raw bytes are stored as hex text per device before listeners run, so
            // popSimpleNotifyData has values even with no listener registered.
            putReceivedValue(gatt.getDevice(), characteristic.getValue());

            for (BluetoothGattCallback bluetoothGattCallback : getGattCallbacks()) {
                bluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            for (BluetoothGattCallback bluetoothGattCallback : getGattCallbacks()) {
                bluetoothGattCallback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            // RSSI reads are only recorded; unlike the other events they are not forwarded to
            // listeners.
            putRssi(gatt.getDevice(), rssi);
        }
    };

    /**
     * Devices seen by the scan, keyed by address; clearHistory trims it to the connected ones.
     */
    private Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * GATT handle per address, set by connect and read by discovery, write, notify, MTU and RSSI
     * requests.
     */
    private Map<String, BluetoothGatt> mGATT = new HashMap<>();
    /**
     * Connection flag per address from the latest connection event; an address with no entry reads
     * as not connected through isConnected.
     */
    private Map<String, Boolean> mState = new HashMap<>();
    private Map<String, Integer> mMtu = new HashMap<>();
    private Map<String, Integer> mRssi = new HashMap<>();
    /**
     * Notification values as hex strings per address; clearHistory leaves them alone,
     * clearReceivedValues empties them and popReceivedValue takes from them.
     */
    private Map<String, Set<String>> mReceivedValues = new HashMap<>();
    /**
     * Listeners that receive the forwarded GATT events of every device.
     */
    private Set<BluetoothGattCallback> gattCallbacks = new HashSet<>();

    public void scan() {
        // Devices that aren't connected are dropped first, so the list after a scan holds the
        // connected peripherals plus whatever the new scan finds.
        clearHistory();
        // A null filter list reports every advertising device. Low latency mode with aggressive
        // matching gives quicker results at a higher power cost.
        getBluetoothLeScanner().startScan(
                null,
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .build(),
                mScanCallback);
    }

    public void stopScan() {
        getBluetoothLeScanner().stopScan(mScanCallback);
    }

    public void connect(Context context, String address) {
        connect(context, getDevice(address));
    }

    /**
     * Does nothing for an unknown device or for one already marked connected.
     */
    public void connect(Context context, final BluetoothDevice device) {
        if (device == null) {
            return;
        }
        if (isConnected(device.getAddress())) {
            return;
        }
        stopScan();
        // A handle from an earlier attempt that is still connecting is closed before it is replaced.
        Optional.ofNullable(getGATT(device)).ifPresent(BluetoothGatt::close);
        // autoConnect false asks for a direct connection, and TRANSPORT_LE makes a dual-mode
        // device connect over LE.
        BluetoothGatt gatt = device.connectGatt(context, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        putGATT(device.getAddress(), gatt);
        // A synthetic connecting event stores false and tells listeners the attempt has started;
        // the real outcome comes later through the same callback.
        mBluetoothGattCallback.onConnectionStateChange(
                gatt,
                BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTING);
    }

    public boolean isConnected(String address) {
        // An unknown address has no entry, so getState yields null and Optional.map turns that
        // into an empty Optional; the result is then false.
        return Optional.ofNullable(address).map(this::getState).orElse(false);
    }

    public boolean isConnected(BluetoothDevice device) {
        return Optional.ofNullable(device).map(BluetoothDevice::getAddress).map(this::isConnected).orElse(false);
    }

    public void disconnect() {
        // Walks every known device, not only connected ones; a device without a handle stops in
        // disconnect(BluetoothGatt).
        for (BluetoothDevice device : getPeripheral().values()) {
            disconnect(device);
        }
    }

    public void disconnect(String address) {
        disconnect(getDevice(address));
    }

    public void disconnect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // reset to the default ATT MTU
        putMtu(device, 23);
        disconnect(getGATT(device));
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        // gatt.disconnect() is asynchronous. The synthetic disconnecting event that follows stores
        // false right away and, through the callback, closes the handle.
        gatt.disconnect();
        mBluetoothGattCallback.onConnectionStateChange(
                gatt,
                BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTING);
    }

    public List<BluetoothGattService> discoverService(String address) {
        return discoverService(getDevice(address));
    }

    public List<BluetoothGattService> discoverService(BluetoothDevice device) {
        if (device == null) {
            return Collections.emptyList();
        }
        return discoverService(getGATT(device));
    }

    public List<BluetoothGattService> discoverService(BluetoothGatt gatt) {
        if (gatt == null) {
            return Collections.emptyList();
        }
        // Returns the services the handle holds from the last discovery, so the list is empty
        // until onServicesDiscovered has run.
        return gatt.getServices();
    }

    public List<BluetoothGattCharacteristic> discoverCharacteristics(String address, String serviceUUID) {
        // UUID.fromString throws IllegalArgumentException for malformed text.
        return discoverCharacteristics(getDevice(address), UUID.fromString(serviceUUID));
    }

    public List<BluetoothGattCharacteristic> discoverCharacteristics(BluetoothDevice device, UUID serviceUUID) {
        if (device == null) {
            return Collections.emptyList();
        }
        return discoverCharacteristics(getGATT(device), serviceUUID);
    }

    public List<BluetoothGattCharacteristic> discoverCharacteristics(BluetoothGatt gatt, UUID serviceUUID) {
        if (gatt == null) {
            return Collections.emptyList();
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        // An absent service gives an empty list rather than null.
        if (service == null) {
            return Collections.emptyList();
        }
        return service.getCharacteristics();
    }

    public boolean writeValueForCharacteristic(String address, String serviceUUID, String characteristicUUID, String hexValue) {
        return writeValueForCharacteristic(
                getDevice(address),
                UUID.fromString(serviceUUID),
                UUID.fromString(characteristicUUID),
                Utils.hexToBytes(hexValue));
    }

    public boolean writeValueForCharacteristic(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] byteArray) {
        // Expects a stored handle with the service and characteristic already discovered. The
        // boolean only says whether the write was queued.
        BluetoothGatt gatt = getGATT(device);
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
        characteristic.setValue(byteArray);
        return gatt.writeCharacteristic(characteristic);
    }

    public boolean setSimpleNotify(String address, String serviceUUID, String characteristicUUID) {
        return setSimpleNotify(
                getDevice(address),
                UUID.fromString(serviceUUID),
                UUID.fromString(characteristicUUID));
    }

    public boolean setSimpleNotify(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID) {
        // Same preconditions as the write: a handle whose services have been discovered.
        BluetoothGatt gatt = getGATT(device);
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        // The returned flag reflects local notification registration and the write of the client
        // characteristic configuration descriptor, the only one that turns notifications on.
        boolean result = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Because of this order in the &&, the descriptor write is still sent when local
            // registration failed.
            result = gatt.writeDescriptor(descriptor) && result;
        }
        return result;
    }

    public Map<String, Set<String>> getAllSimpleNotifyData() {
        // Hands out the stored map itself.
        return getReceivedValues();
    }

    public Set<String> popSimpleNotifyData(String address, int count) {
        // Takes up to count values from the device's set through popReceivedValue.
        return popReceivedValue(getDevice(address), count);
    }

    public void clearAllSimpleNotifyData() {
        clearReceivedValues();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            // Fetched once and reused; getDefaultAdapter gives null on hardware without Bluetooth.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    private BluetoothLeScanner getBluetoothLeScanner() {
        if (mBluetoothLeScanner == null) {
            // Fetched once from the adapter. scan and stopScan must use the same scanner together
            // with the same callback.
            mBluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
        }
        return mBluetoothLeScanner;
    }

    public void requestMtu(String address, int newMtu) {
        // The request's result is dropped here; the negotiated value arrives in onMtuChanged and
        // is stored per address.
        requestMtu(getDevice(address), newMtu);
    }

    public boolean requestMtu(BluetoothDevice device, int newMtu) {
        // False when the device or its handle is unknown; true only means the request was sent.
        return Optional.ofNullable(device).map(this::getGATT).map(bluetoothGatt -> bluetoothGatt.requestMtu(newMtu)).orElse(false);
    }

    public void clearHistory() {
        // Connected devices are taken from the stored state before the other maps are rebuilt from
        // them. Received values and listeners are kept as they are; the handles of dropped devices,
        // such as one still connecting, are closed.
        this.mDevices = getConnectedDevices();
        // Handles of addresses being dropped are closed here, because the rebuilt mGATT no longer
        // holds them.
        Utils.filter(mGATT, (address, gatt) -> gatt != null && !mDevices.containsKey(address)).values().forEach(BluetoothGatt::close);
        // Each rebuilt map reads the old field through its getter while the assignment runs, so
        // each is built from its old contents. Example: with connected A and merely scanned B,
        // only A's entries remain.
        this.mGATT = Utils.map(mDevices, (address, device) -> getGATT(device));
        this.mState = Utils.map(mDevices, (address, device) -> getState(address));
        this.mMtu = Utils.map(mDevices, (address, device) -> getMtu(address));
        // getMtu fills in 23 for a kept device with no MTU entry, while getRssi gives null for one
        // without RSSI.
        this.mRssi = Utils.map(mDevices, (address, device) -> getRssi(address));
    }

    /*
     * 设备状态更新方法
     */
    private BluetoothDevice getDevice(String address) {
        return mDevices.get(address);
    }

    public Map<String, BluetoothDevice> getPeripheral() {
        // Hands out the stored map itself.
        return mDevices;
    }

    public void putDevice(BluetoothDevice device) {
        // Called for every scan result; the address is the key shared by all the maps.
        mDevices = Utils.merge(mDevices, device.getAddress(), device);
    }

    public BluetoothGatt getGATT(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        return getGATT(device.getAddress());
    }

    public BluetoothGatt getGATT(String address) {

        return mGATT.get(address);
    }

    public void putGATT(String address, BluetoothGatt gatt) {
        mGATT = Utils.merge(mGATT, address, gatt);
    }

    public Map<String, BluetoothDevice> getConnectedDevices() {
        // A device counts as connected only when mState holds true for it, which only connection
        // events set.
        return Utils.filter(getPeripheral(), (address, device) -> isConnected(address));
    }

    public Set<Map.Entry<String, Boolean>> getState() {
        // Holds entries for every address that has had a connection event, connected or not, until
        // clearHistory.
        return this.mState.entrySet();
    }

    private Boolean getState(String address) {
        // Null for an address with no event; callers wrap the result in an Optional.
        return mState.get(address);
    }

    private Boolean getState(BluetoothDevice device) {
        return Optional.ofNullable(device).map(BluetoothDevice::getAddress).map(this::getState).orElse(false);
    }

    public void putState(String address, boolean state) {
        mState = Utils.merge(mState, address, state);
    }

    public Integer getMtu(String address) {
        // 23 is returned when the address is null or has no entry, since Optional.map turns the
        // missing value into an empty Optional. A device after disconnect has 23 stored, and one
        // never connected also reads 23.
        return Optional.ofNullable(address).map(mMtu::get).orElse(23);
    }

    public Integer getMtu(BluetoothDevice device) {
        return Optional.ofNullable(device).map(BluetoothDevice::getAddress).map(this::getMtu).orElse(23);
    }

    public void putMtu(String address, int mtu) {
        mMtu = Utils.merge(mMtu, address, mtu);
    }

    public void putMtu(BluetoothDevice device, int mtu) {
        // The device must be non-null; a null address is skipped.
        final String address = device.getAddress();
        if (address != null) {
            putMtu(address, mtu);
        }
    }

    public Integer getRssi(String address) {
        // Null when no scan result or RSSI read has been stored for the address.
        return Optional.ofNullable(address).map(mRssi::get).orElse(null);
    }

    public Integer getRssi(BluetoothDevice device) {
        return Optional.ofNullable(device).map(BluetoothDevice::getAddress).map(this::getRssi).orElse(null);
    }

    public void putRssi(String address, int rssi) {
        mRssi = Utils.merge(mRssi, address, rssi);
    }

    private void putRssi(BluetoothDevice device, int rssi) {
        final String address = device.getAddress();
        if (address != null) {
            putRssi(address, rssi);
        }
    }

    public Boolean requestRssi(BluetoothDevice device) {
        // Null rather than false when the device or its handle is unknown; true means the read
        // started, and the value arrives later in onReadRemoteRssi.
        return Optional.ofNullable(device).map(BluetoothDevice::getAddress).map(this::requestRssi).orElse(null);
    }

    public Boolean requestRssi(String address) {
        return Optional.ofNullable(address).map(this::getGATT).map(BluetoothGatt::readRemoteRssi).orElse(null);
    }

    public Map<String, Set<String>> getReceivedValues() {
        return mReceivedValues;
    }

    /**
     * synchronized like the pop and put methods, which share mReceivedValues.
     */
    public synchronized void clearReceivedValues() {
        mReceivedValues = new HashMap<>();
    }

    public synchronized Set<String> popReceivedValue(BluetoothDevice device, int count) {
        Set<String> values = mReceivedValues.get(device.getAddress());
        // Both results come from the same old set with the same count: Utils.drop gives what
        // stays, Utils.peek what is returned.
        Set<String> remaining = Utils.drop(values, count);
        mReceivedValues = Utils.merge(mReceivedValues, device.getAddress(), remaining);
        return Utils.peek(values, count);
    }

    public void putReceivedValue(BluetoothDevice device, byte[] raw) {
        // Called from the GATT callback with raw characteristic bytes.
        putReceivedValue(device, Utils.bytesToHex(raw));
    }

    public synchronized void putReceivedValue(BluetoothDevice device, String hexValue) {
        Set<String> values = mReceivedValues.get(device.getAddress());
        // The device's set, which may be absent, goes through Utils.merge with the MAX_RECEIVED
        // limit, and the result is stored back under the address.
        values = Utils.merge(values, hexValue, MAX_RECEIVED);
        mReceivedValues = Utils.merge(mReceivedValues, device.getAddress(), values);
    }

    public Set<BluetoothGattCallback> getGattCallbacks() {
        // Iterated by the internal callback for each forwarded event.
        return gattCallbacks;
    }

    public void addGattCallback(BluetoothGattCallback gattCallback) {
        // A listener added here gets events from every connected device, not from one.
        gattCallbacks = Utils.merge(gattCallbacks, gattCallback);
    }

    public void removeGattCallback(BluetoothGattCallback gattCallback) {
        gattCallbacks = Utils.exclude(gattCallbacks, gattCallback);
    }
}
