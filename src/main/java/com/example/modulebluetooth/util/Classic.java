/*
 * Manages classic Bluetooth devices found by discovery and the RFCOMM sockets opened to them,
 * keyed by address. A broadcast receiver registered during scan adds each found device of the
 * classic type. connect opens a socket and also asks the A2DP profile proxy to connect through
 * reflection; disconnect closes the socket and asks the proxy to disconnect. Reads and writes go
 * through the stored socket and use hex text. A device counts as connected only when the system
 * reports it connected and its stored socket is connected too.
 */
package com.example.modulebluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class Classic {
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver mFoundCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Objects.equals(intent.getAction(), BluetoothDevice.ACTION_FOUND)) {
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only classic-type devices are kept, so dual-mode and LE devices found by discovery
            // are skipped.
            if (!Objects.equals(device.getType(), BluetoothDevice.DEVICE_TYPE_CLASSIC)) {
                return;
            }
            Log.d("Found device: ", device.getName() + " - " + device.getAddress());
            putDevice(device);
        }
    };
    /**
     * Devices found by discovery, keyed by address; clearDevicesAndSocket trims it to connected
     * ones.
     */
    private Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * Socket per address. disconnect stores null, and a failed connect stores nothing.
     */
    private Map<String, BluetoothSocket> mSocket = new HashMap<>();

    public void scan(Context context) {
        // Returns early while discovery is running, so a repeated call doesn't register the
        // receiver twice.
        if (isScanning()) {
            return;
        }
        // Disconnected devices and their sockets are forgotten before new results come in.
        clearDevicesAndSocket();
        safeRegisterFoundCallback(context);
        getBluetoothAdapter().startDiscovery();
    }

    public boolean isScanning() {
        return getBluetoothAdapter().isDiscovering();
    }

    public void stopScan(Context context) {
        if (isScanning()) {
            getBluetoothAdapter().cancelDiscovery();
        }
        // Unregisters even when discovery has already ended, because the receiver stays registered
        // after discovery finishes on its own.
        safeUnregisterFoundCallback(context);
    }

    private void safeUnregisterFoundCallback(Context context) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; that case is logged and ignored here.
            context.unregisterReceiver(mFoundCallback);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void safeRegisterFoundCallback(Context context) {
        try{
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(mFoundCallback, filter);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pair(String address) {
        // An unknown address ends in NullPointerException from requireNonNull.
        pair(getDevice(address));
    }

    public void pair(BluetoothDevice device) {
        // createBond starts bonding asynchronously, and its boolean is discarded.
        Objects.requireNonNull(device).createBond();
    }

    public void unpair(String address) throws Exception {
        unpair(getDevice(address));
    }

    public void unpair(BluetoothDevice device) throws Exception {
        // removeBond is called by reflection; its failures reach the caller.
        Utils.invoke(device,"removeBond");
    }

    public boolean isPair(String address) {
        return isPair(getDevice(address));
    }

    public boolean isPair(BluetoothDevice device) {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean connect(Context context, String address) throws IOException {
        return connect(context, getDevice(address));
    }

    /**
     * A failed socket connect throws IOException before the profile proxy is requested. Otherwise
     * true is returned once the proxy request has been sent, before the A2DP connect runs.
     */
    public boolean connect(Context context, BluetoothDevice device) throws IOException {
        Objects.requireNonNull(device);
        if (isConnected(device)) {
            return true;
        }
        // Discovery is stopped first, since a running discovery slows socket connections.
        stopScan(context);
        connectSocket(device);

        // The proxy arrives asynchronously. Each listener closes it after a single call, so every
        // connect requests a fresh proxy.
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    Utils.invoke(proxy, "connect", device);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getBluetoothAdapter().closeProfileProxy(profile, proxy);
                }
                Log.e("===========================", "connect onServiceConnected" + profile);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.e("===========================", "connect onServiceDisconnected" + profile);
            }
        };
        getBluetoothAdapter().getProfileProxy(context, listener, BluetoothProfile.A2DP);

        return true;
    }

    private void connectSocket(BluetoothDevice device) throws IOException {
        // RFCOMM socket for the standard Serial Port Profile service UUID.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        try {
            // connect() blocks until it connects or fails. On failure the socket is closed and the
            // exception rethrown, so no unconnected socket is stored.
            socket.connect();
        } catch (IOException e) {
            Utils.close(socket);
            throw e;
        }
        putSocket(device.getAddress(), socket);
    }

    public boolean isConnected(String address) {
        return isConnected(getDevice(address));
    }

    private boolean isConnected(BluetoothDevice device) {
        // Both conditions must hold: the system's isConnected, read by reflection, and a connected
        // stored socket. A device connected through another app, with no socket here, reads false.
        return Optional.ofNullable(device).filter(this::isDeviceConnected).map(this::getSocket).map(BluetoothSocket::isConnected).orElse(false);
    }

    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            // Any reflection failure counts as not connected.
            return Utils.invoke(device, "isConnected");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void disconnect(Context context) {
        // Walks every known device; disconnect changes only mSocket, not mDevices.
        for (BluetoothDevice device : getPeripheral().values()) {
            disconnect(context, device);
        }
    }

    public void disconnect(Context context, String address) {
        disconnect(context, getDevice(address));
    }

    public void disconnect(Context context, final BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // The socket is closed and its entry set to null before the profile disconnect, so
        // isConnected reads false right away.
        Utils.close(getSocket(device));
        putSocket(device, null);

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    Utils.invoke(proxy, "disconnect", device);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getBluetoothAdapter().closeProfileProxy(profile, proxy);
                }
                Log.e("===========================", "disconnect onServiceConnected" + profile);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.e("===========================", "disconnect onServiceDisconnected" + profile);
            }
        };
        getBluetoothAdapter().getProfileProxy(context, listener, BluetoothProfile.A2DP);
    }

    public List<UUID> discoverService(String address) {
        return discoverService(getDevice(address));
    }

    public List<UUID> discoverService(BluetoothDevice device) {
        if (device == null) {
            return Collections.emptyList();
        }
        // Uses the service UUIDs the device already holds; no new service search is started.
        return Utils.map(device.getUuids(), ParcelUuid::getUuid);
    }

    public String readValue(String address, int len) {
        return readValue(getDevice(address), len);
    }

    private String readValue(BluetoothDevice device, int len) {
        // A negative length gives null, and zero gives an empty string without touching the
        // socket.
        if (len < 0) {
            return null;
        } else if (len == 0) {
            return "";
        }

        try {
            // A device without a socket gives null.
            BluetoothSocket socket = getSocket(device);
            if (socket == null) {
                return null;
            }
            // A null from Utils.read also becomes null, and an IOException is logged and gives
            // null.
            byte[] bytes = Utils.read(socket.getInputStream(), len);
            if (bytes == null) {
                return null;
            }
            return Utils.bytesToHex(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean writeValue(String address, String hex) {
        return writeValue(getDevice(address), Utils.hexToBytes(hex));
    }

    public boolean writeValue(BluetoothDevice device, byte[] bytes) {
        try {
            // A device without a socket gives false.
            BluetoothSocket socket = getSocket(device);
            if (socket == null) {
                return false;
            }
            OutputStream outputStream = socket.getOutputStream();
            // The whole array is written in one call; an IOException gives false.
            outputStream.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    private BluetoothDevice getDevice(String address) {
        return mDevices.get(address);
    }


    public Map<String, BluetoothDevice> getPeripheral() {
        return mDevices;
    }

    private void putDevice(BluetoothDevice device) {
        mDevices = Utils.merge(mDevices, device.getAddress(), device);
    }

    public BluetoothSocket getSocket(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        return this.getSocket(device.getAddress());
    }

    public BluetoothSocket getSocket(String address) {
        return mSocket.get(address);
    }

    public void putSocket(String address, BluetoothSocket socket) {
        this.mSocket = Utils.merge(this.mSocket, address, socket);
    }

    public void putSocket(BluetoothDevice device, BluetoothSocket socket) {
        // The device must be non-null.
        this.mSocket = Utils.merge(this.mSocket, device.getAddress(), socket);
    }

    public void clearDevicesAndSocket() {
        mDevices = getConnectedDevices();
        // Keeps the connected devices and, for them, the sockets already stored; sockets of
        // dropped devices don't go into the new map.
        mSocket = Utils.map(mDevices, (address, device) -> getSocket(device));
    }

    public Map<String, BluetoothDevice> getConnectedDevices() {
        // Combines two sources: known devices whose socket is connected, and bonded devices the
        // system reports connected even without a socket here. A device found in both is put twice
        // under the same address and ends up as one entry.
        Map<String, BluetoothDevice> connectedDevices = new HashMap<>();

        for (BluetoothDevice device : getPeripheral().values()) {
            if (isConnected(device)) {
                connectedDevices.put(device.getAddress(), device);
            }
        }

        for (BluetoothDevice device : getBluetoothAdapter().getBondedDevices()) {
            if (isDeviceConnected(device)) {
                connectedDevices.put(device.getAddress(), device);
            }
        }
        return connectedDevices;
    }
}
