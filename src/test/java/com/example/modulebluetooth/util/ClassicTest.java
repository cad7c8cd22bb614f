/*
 * Robolectric tests of Classic. device() makes a remote device marked as classic type. found()
 * starts a classic scan, broadcasts ACTION_FOUND for each device, then idles the main looper so
 * the scan's receiver handles them before any assertion. The tests check that isConnected needs
 * both the device's connected flag and a stored socket, and that clearing keeps connected found
 * devices and connected bonded ones.
 */
package com.example.modulebluetooth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    final Application context = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Classic classic = new Classic();

    BluetoothDevice device(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return device;
    }

    void found(BluetoothDevice... devices) {
        classic.scan(context);
        for (BluetoothDevice device : devices) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Broadcasts reach receivers on the main looper; without idling, the found devices would
        // not be registered yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isConnectedNeedsTheDeviceConnectedAndItsSocket() throws Exception {
        BluetoothDevice device = device("D0:00:00:00:00:01");
        found(device);
        // connect() succeeds while the shadow still says the device is not connected, so
        // isConnected stays false until setConnected(true).
        assertTrue(classic.connect(context, device.getAddress()));
        assertFalse(classic.isConnected(device.getAddress()));
        shadowOf(device).setConnected(true);
        assertTrue(classic.isConnected(device.getAddress()));
        // Replacing the socket with null is enough to make isConnected false even though the
        // device still reports connected.
        classic.putSocket(device, null);
        assertFalse(classic.isConnected(device.getAddress()));
    }

    @Test
    public void clearingKeepsConnectedAndBondedConnectedDevices() throws Exception {
        BluetoothDevice connected = device("D0:00:00:00:00:01");
        BluetoothDevice idle = device("D0:00:00:00:00:02");
        BluetoothDevice bonded = device("D0:00:00:00:00:03");
        // Only two devices are found by the scan; bonded is never broadcast.
        found(connected, idle);
        classic.connect(context, connected.getAddress());
        shadowOf(connected).setConnected(true);
        shadowOf(bonded).setConnected(true);
        // The bonded device is known only through the adapter's bonded set and is connected, so
        // clearing adds it to the peripherals. The found but unconnected idle device is dropped.
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        classic.clearDevicesAndSocket();
        assertEquals(Set.of(connected.getAddress(), bonded.getAddress()), classic.getPeripheral().keySet());
        assertTrue(classic.isConnected(connected.getAddress()));
    }
}
