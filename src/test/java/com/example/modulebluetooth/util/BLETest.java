/*
 * Robolectric tests of BLE. found() adds a device to the shadow LE scanner as a scan result with
 * RSSI -40, and connect() connects through BLE, then makes the shadow GATT report the link as up.
 * The tests call scan() after found(), so BLE can pick the queued result up. They check that
 * disconnecting resets the MTU and closes the handle, that clearing history keeps only connected
 * devices, and that received values are deduplicated and capped at 50.
 */
package com.example.modulebluetooth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BLETest {
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BLE ble = new BLE();

    BluetoothDevice found(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The ScanResult carries no scan record, RSSI -40 and timestamp 0; the -40 is what getRssi
        // later returns for this device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
        return device;
    }

    BluetoothGatt connect(BluetoothDevice device) {
        ble.connect(RuntimeEnvironment.getApplication(), device.getAddress());
        // The handle BLE opened in connect() is fetched back, so the shadow can report the
        // connection on that same object.
        BluetoothGatt gatt = ble.getGATT(device);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    @Test
    public void disconnectResetsTheMtuAndClosesTheGatt() {
        BluetoothDevice device = found("C0:00:00:00:00:01");
        ble.scan();
        BluetoothGatt gatt = connect(device);
        ble.requestMtu(device, 185);
        assertEquals(185, (int) ble.getMtu(device));
        ble.disconnect(device.getAddress());
        // 23 is the BLE default ATT MTU, so disconnect drops the 185 negotiated above back to it.
        assertEquals(23, (int) ble.getMtu(device));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(ble.isConnected(device));
    }

    @Test
    public void scanKeepsConnectedDevicesAndDropsTheRest() {
        BluetoothDevice kept = found("C0:00:00:00:00:01");
        BluetoothDevice dropped = found("C0:00:00:00:00:02");
        ble.scan();
        BluetoothGatt gatt = connect(kept);
        // Connected through the BluetoothDevice overload with no notifyConnection, so this handle
        // stays in the connecting state when history is cleared.
        ble.connect(RuntimeEnvironment.getApplication(), dropped);
        BluetoothGatt connecting = ble.getGATT(dropped);
        // What a new scan() drops before it starts; a handle still connecting is closed.
        ble.clearHistory();
        assertTrue(shadowOf(connecting).isClosed());
        // Peripherals are keyed by address, so only the connected device's key is left.
        assertEquals(Set.of(kept.getAddress()), ble.getPeripheral().keySet());
        assertEquals(gatt, ble.getGATT(kept));
        assertEquals(-40, (int) ble.getRssi(kept));
        assertNull(ble.getRssi(dropped));
    }

    @Test
    public void receivedValuesAreDeduplicatedAndCappedAt50() {
        BluetoothDevice device = adapter.getRemoteDevice("C0:00:00:00:00:01");
        // Bytes 0 through 50 are 51 distinct values, hex "00" to "32". The 51st pushes out the
        // oldest, "00", to keep the cap of 50.
        for (int i = 0; i < 51; i++) {
            ble.putReceivedValue(device, new byte[]{(byte) i});
        }
        // 50 is 0x32, already stored as "32", so this duplicate leaves the size at 50.
        ble.putReceivedValue(device, new byte[]{50});
        Set<String> values = ble.getAllSimpleNotifyData().get(device.getAddress());
        assertEquals(50, values.size());
        assertFalse(values.contains("00"));
        assertTrue(values.contains("32"));
    }
}
