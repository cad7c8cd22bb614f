package com.jieli.jl_bt_ota.constant;

import java.util.UUID;

/**
 * Stand-in for the JieLi OTA SDK (no registry serves it): the GATT service of a JieLi device,
 * its write characteristic and its notify characteristic.
 */
public class BluetoothConstant {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
}
