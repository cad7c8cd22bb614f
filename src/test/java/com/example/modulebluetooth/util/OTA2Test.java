/*
 * Tests of OTA2 built on a BLE subclass whose writes are recorded in chunks and start failing at
 * the failFrom-th write, and on an OTA2 whose isOTA() returns the upgrading flag. They check how
 * sendDataToDevice cuts data by MTU and retries, reach the private GATT listener by reflection to
 * check its state mapping, and feed the upgrade callback progress and errors directly.
 */
package com.example.modulebluetooth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.jl_bt_ota.model.base.BaseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OTA2Test {
    final List<byte[]> chunks = new ArrayList<>();
    /**
     * Integer.MAX_VALUE means no write ever fails until a test lowers it.
     */
    int failFrom = Integer.MAX_VALUE;
    final BLE ble = new BLE() {
        @Override
        public boolean writeValueForCharacteristic(BluetoothDevice device, UUID service, UUID characteristic, byte[] data) {
            chunks.add(data);
            // The write count includes retries. With failFrom 2, the first write succeeds and
            // every later write fails.
            return chunks.size() < failFrom;
        }
    };
    boolean upgrading;
    final OTA2 ota = new OTA2(RuntimeEnvironment.getApplication(), ble) {
        @Override
        public boolean isOTA() {
            return upgrading;
        }
    };

    @Test
    public void sendDataToDeviceSplitsByMtuLess3AndStopsAtTheFirstFailedChunk() {
        // 45 bytes at the default MTU of 23 go out in pieces of 23 - 3 = 20, so 20 + 20 + 5.
        assertTrue(ota.sendDataToDevice(null, new byte[45]));
        assertEquals(List.of(20, 20, 5), List.of(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));
        assertEquals(3, chunks.size());

        chunks.clear();
        failFrom = 2;
        assertFalse(ota.sendDataToDevice(null, new byte[45]));
        // The second chunk is tried seven times; the third is never sent.
        assertEquals(8, chunks.size());
        // The last recorded write is still a full 20-byte second chunk, which shows the 5-byte
        // third chunk was never attempted.
        assertEquals(20, chunks.get(7).length);
    }

    @Test
    public void gattStatesMapToTheSdksConnectionStates() throws Exception {
        // gattListener is private, so reflection is the only way to reach its toJLState mapping.
        Field field = OTA2.class.getDeclaredField("gattListener");
        field.setAccessible(true);
        Object listener = field.get(ota);
        Method toJLState = listener.getClass().getMethod("toJLState", int.class);
        toJLState.setAccessible(true);
        assertEquals(1, toJLState.invoke(listener, BluetoothGatt.STATE_CONNECTED));
        assertEquals(0, toJLState.invoke(listener, BluetoothGatt.STATE_DISCONNECTED));
        assertEquals(0, toJLState.invoke(listener, BluetoothGatt.STATE_DISCONNECTING));
        assertEquals(3, toJLState.invoke(listener, BluetoothGatt.STATE_CONNECTING));
        // 7 is none of the four GATT connection states and maps to 2.
        assertEquals(2, toJLState.invoke(listener, 7));
    }

    @Test
    public void anErrorPast99point5PercentOfTheUpgradeIsAStop() {
        // The errors below are fed in while isOTA() reports an upgrade in progress.
        upgrading = true;
        // 99.6 is past 99.5, so the next error is turned into a stop: code 0, progress 100 and the
        // message "stop OTA".
        ota.upgradeCallback.onProgress(1, 99.6f);
        ota.upgradeCallback.onError(new BaseError(9, "late"));
        assertEquals(0, ota.getErrCode());
        assertEquals(100, ota.getOtaProgress(), 0);
        assertEquals("stop OTA", ota.getMessage());

        // Exactly 99.5 is not past the threshold, so the error keeps its code 9 and its message.
        ota.upgradeCallback.onProgress(1, 99.5f);
        ota.upgradeCallback.onError(new BaseError(9, "failed"));
        assertEquals(9, ota.getErrCode());
        assertEquals("failed", ota.getMessage());
    }
}
