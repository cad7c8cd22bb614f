/*
 * In this stub, send fails at once on a null device, and takeFrames leaves a partial frame in the
 * buffer until the rest of its bytes arrive.
 */
package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Takes the complete frames out of received; the rest waits there for its missing bytes. */
    public static List<byte[]> takeFrames(ByteArrayOutputStream received) {
        List<byte[]> frames = new ArrayList<>();
        byte[] buffer = received.toByteArray();
        int offset = 0;
        while (buffer.length - offset >= HEADER) {
            int end = offset + HEADER + (((buffer[offset + 1] & 0xFF) << 8) | (buffer[offset + 2] & 0xFF));
            if (end > buffer.length) {
                break;
            }
            frames.add(Arrays.copyOfRange(buffer, offset, end));
            offset = end;
        }
        received.reset();
        received.write(buffer, offset, buffer.length - offset);
        return frames;
    }

    public static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, HEADER, frame.length);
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
