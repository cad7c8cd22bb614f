/*
 * Exposes Classic Bluetooth, BLE, over-the-air firmware update (OTA), UDP and a few Android device
 * helpers to a UZModule web view as jsmethod_ calls. Each call answers through its UZModuleContext
 * with a JSON object whose "status" key comes from status(); failures go through error(), which
 * adds a "message". Slow Classic and BLE work, such as scanning, pairing, connecting, reading and
 * writing, is queued on the single commandThread, so those calls run one at a time in the order
 * they were submitted. Quick queries answer on the caller's thread. UDP receive loops and sends
 * run on the udpThread pool, and every start replaces the shared udp field. OTA is built lazily by
 * getOTA and dropped by unloadOTA, after which the next OTA call builds and loads a fresh OTA2.
 */
package com.example.modulebluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.example.modulebluetooth.util.BLE;
import com.example.modulebluetooth.util.Classic;
import com.example.modulebluetooth.util.OTA2;
import com.example.modulebluetooth.util.UDP;
import com.example.modulebluetooth.util.Utils;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BT extends UZModule {

    /**
     * These fields are static, so every BT instance shares one Classic, one OTA2, one BLE and one
     * UDP. The executors below are static too, so instances made as pages open and close share
     * their threads instead of each starting new ones.
     */
    static Classic classic;
    /**
     * Stays null until the first getOTA call and is reset to null by unloadOTA. While set, it is
     * bound to the shared ble object given at construction.
     */
    static OTA2 ota;
    /**
     * Created when the class loads, so BLE calls work without any setup call. The OTA2 built in
     * getOTA receives this same object.
     */
    static BLE ble = new BLE();
    /**
     * jsmethod_udpStart only proceeds while udp.isClosed() is true, so the first start relies on
     * this initial, never-bound object reporting closed.
     */
    static UDP udp = new UDP();
    /**
     * Filled lazily by getLocationManager. Unlike the static fields, each BT instance keeps its
     * own.
     */
    LocationManager mLocationManager;
    private Vibrator mVibrator;
    /**
     * One thread runs every queued task in submission order. For example, a connectClassic queued
     * before a writeValueClassic finishes before the write starts, and a long scan delays
     * everything queued after it.
     */
    static ScheduledExecutorService commandThread = Executors.newSingleThreadScheduledExecutor();
    /**
     * These are checked and requested only when SDK_INT is above R, that is API 31 and later,
     * where Android makes these Bluetooth permissions runtime permissions.
     */
    private String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * A running receive loop holds one of the two threads for as long as its socket stays open,
     * which leaves the other thread for udpSend tasks.
     */
    static ExecutorService udpThread = Executors.newFixedThreadPool(2);

    public BT(UZWebView webview) {
        super(webview);
    }


    /**
     * The first use creates the shared Classic and clears its devices and socket. Later calls
     * reuse it until the process ends. It is synchronized, as commandThread and the caller's
     * thread may both make the first call.
     */
    private static synchronized Classic getClassic() {
        if (classic == null) {
            classic = new Classic();
            classic.clearDevicesAndSocket();
        }
        return classic;
    }

    /**
     * Not synchronized; it is reached only from the caller's thread in this class. The first call
     * constructs the OTA2 with context() and ble and runs load() before returning it.
     */
    private OTA2 getOTA() {
        if (ota == null) {
            ota = new OTA2(context(), ble);
            ota.load();
        }
        return ota;
    }

    /**
     * Calls unload and then clears the field, so the next getOTA builds and loads a new instance.
     * With nothing loaded it does nothing.
     */
    private void unloadOTA() {
        if (ota != null) {
            ota.unload();
            ota = null;
        }
    }

    /**
     * JSONObject.put returns the same object, which is why callers chain further puts onto the
     * result, as in status(true).put("lastMtu", ...).
     */
    private JSONObject status(Object status) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("status", status);
        return ret;
    }

    /**
     * The message is the full printed stack trace from exceptionInfo, not just the exception's
     * message. If building the object fails, null is returned and passed on to
     * moduleContext.error.
     */
    private JSONObject error(Throwable e) {
        JSONObject ret = null;
        try {
            ret = status(false).put("message", exceptionInfo(e));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return ret;
    }

    /**
     * Same shape as the Throwable overload, but the caller supplies the message text, for example
     * the refusal in jsmethod_udpStart.
     */
    private JSONObject error(String msg) {
        JSONObject ret = null;
        try {
            ret = status(false).put("message", msg);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return ret;
    }

    /**
     * 重启OTA
     */
    public void jsmethod_rebootOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            // getOTA loads an OTA2 first if none exists, so a reboot works even without an earlier
            // loadOTA call.
            getOTA().reboot();
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 加载OTA
     */
    public void jsmethod_loadOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            // When nothing is loaded yet, getOTA has already run load() once before this explicit
            // load() runs.
            getOTA().load();
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 卸载OTA
     */
    public void jsmethod_unloadOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            unloadOTA();
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 开始OTA
     */
    public void jsmethod_startOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            String path = moduleContext.optString("path");
            // path is passed through unchanged; what an empty value does is up to OTA2.startOTA.
            getOTA().startOTA(path);
            // The reply's status is isAuthed() read after startOTA returns, not a flag for whether
            // the upgrade began; getMessage supplies the detail. Only a thrown exception reaches
            // error.
            moduleContext.success(status(getOTA().isAuthed()).put("message", getOTA().getMessage()));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 状态信息
     */
    public void jsmethod_statusOTA(final UZModuleContext moduleContext) throws JSONException {
        try {
            // status is always true here; the OTA state flags follow, read one after another from
            // the same OTA2.
            JSONObject ret = status(true);
            ret.put("isAuthing", getOTA().isAuthing());
            ret.put("isAuthed", getOTA().isAuthed());
            ret.put("isOTA", getOTA().isOTA());
            ret.put("type", getOTA().getOtaType());
            ret.put("isUploading", getOTA().isUploading());
            ret.put("isUpgrading", getOTA().isUpgrading());
            ret.put("progress", getOTA().getOtaProgress());
            ret.put("errCode", getOTA().getErrCode());
            ret.put("message", getOTA().getMessage());
            TargetInfoResponse device = getOTA().getDeviceInfo();
            // Device details, including "mtu", are added only when getDeviceInfo is non-null, so
            // the JS side must check for keys such as "name" before reading them.
            if (device != null) {
                ret.put("mtu", getOTA().getMtu());
                ret.put("isMandatoryUpgrade", device.isMandatoryUpgrade());
                ret.put("name", device.getName());
                ret.put("customVersionMsg", device.getCustomVersionMsg());
                ret.put("projectCode", device.getProjectCode());
                ret.put("protocolVersion", device.getProtocolVersion());
                ret.put("versionCode", device.getVersionCode());
                ret.put("versionName", device.getVersionName());
                ret.put("volume", device.getVolume());
            }
            moduleContext.success(ret);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>扫描周边的蓝牙设备</b>
     */
    public void jsmethod_scanClassic(final UZModuleContext moduleContext) throws JSONException {
        // The reply is sent only after scan returns on commandThread, so it waits behind any task
        // already queued.
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getClassic().scan(context());
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>获取周边的蓝牙设备</b>
     */
    public void jsmethod_getPeripheralClassic(final UZModuleContext moduleContext) throws JSONException {
        try {
            JSONObject result = status(true);
            JSONArray peripherals = new JSONArray();
            result.put("peripherals", peripherals);
            // Keys are the map's string ids. If getName returns null, org.json's put drops the
            // "name" key for that entry instead of storing null.
            for (Map.Entry<String, BluetoothDevice> item : getClassic().getPeripheral().entrySet()) {
                JSONObject peripheral = new JSONObject();
                peripheral.put("uuid", item.getKey());
                peripheral.put("name", item.getValue().getName());
                peripherals.put(peripheral);
            }
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>停止扫描周边的蓝牙设备</b>
     */
    public void jsmethod_stopScanClassic(final UZModuleContext moduleContext) throws JSONException {
        try {
            // This runs directly, not through commandThread, so it executes at once even while a
            // queued scanClassic is still waiting its turn.
            getClassic().stopScan(context());
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>与经典蓝牙配对</b>
     */
    public void jsmethod_pairClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Arguments are read inside the task, on commandThread, just before pair runs.
                    String uuid = moduleContext.optString("peripheralUUID");
                    getClassic().pair(uuid);
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>取消与经典蓝牙配对</b>
     */
    public void jsmethod_unpairClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    getClassic().unpair(uuid);
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>是否与经典蓝牙配对</b>
     */
    public void jsmethod_isPairClassic(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // Answers synchronously; status carries the boolean from isPair instead of a success
            // flag.
            moduleContext.success(status(getClassic().isPair(uuid)));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>经典蓝牙链接</b>
     */
    public void jsmethod_connectClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    // Connect runs on commandThread, so later queued Classic reads and writes for
                    // this device start only after connect returns or throws.
                    getClassic().connect(context(), uuid);
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>获取是否与经典蓝牙链接着</b>
     */
    public void jsmethod_isConnectedClassic(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // Answered on the caller's thread, so it can run while a queued connect is still
            // pending.
            moduleContext.success(status(getClassic().isConnected(uuid)));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>断开经典蓝牙链接</b>
     */
    public void jsmethod_disconnectClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    // TextUtils.isEmpty treats null and "" alike, so a missing peripheralUUID
                    // selects the overload that takes no device id.
                    if (TextUtils.isEmpty(uuid)) {
                        getClassic().disconnect(context());
                    } else {
                        getClassic().disconnect(context(), uuid);
                    }
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>获取指定经典蓝牙设备的所有服务</b>
     */
    public void jsmethod_discoverServiceClassic(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");

            JSONObject result = status(true);

            // Whatever collection discoverService returns is wrapped as a JSONArray under
            // "services".
            JSONArray services = new JSONArray(getClassic().discoverService(uuid));

            result.put("services", services);
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>读取经典蓝牙数据</b>
     */
    public void jsmethod_readValueClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    // When "size" is absent, -1 is passed to readValue unchanged.
                    int maxSize = moduleContext.optInt("size", -1);
                    JSONObject result = status(true);
                    result.put("data", getClassic().readValue(uuid, maxSize));
                    moduleContext.success(result);
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于经典蓝牙<br/><br/>
     * <b>发送数据给经典蓝牙</b>
     */
    public void jsmethod_writeValueClassic(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    String value = moduleContext.optString("value");
                    // status holds writeValue's return value, so a false here comes from the write
                    // itself, not from an exception.
                    moduleContext.success(status(getClassic().writeValue(uuid, value)));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>通过蓝牙适配器直接获取设备状态</b>
     */
    public void jsmethod_initManager(final UZModuleContext moduleContext) throws JSONException {
        JSONObject result = status(true);
        // The adapter state is set first and may then be overwritten. For example, on API 31 with
        // Bluetooth on but BLUETOOTH_CONNECT denied, the reply is state "unauthorized" rather than
        // "poweredOn".
        result.put("state", ble.getBluetoothAdapter().isEnabled() ? "poweredOn" : "poweredOff");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!isGranted(permissions)) {
                result.put("state", "unauthorized");
            }
        }
        moduleContext.success(result);

    }


    /**
     * 适用于蓝牙<br/><br/>
     * <b>扫描周边的蓝牙设备</b>
     */
    public void jsmethod_scan(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on commandThread like scanClassic, so Classic and BLE tasks share the
                    // same queue and order.
                    ble.scan();
                    moduleContext.success(status(true));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取周边的蓝牙设备</b>
     */
    public void jsmethod_getPeripheral(final UZModuleContext moduleContext) throws JSONException {
        try {
            JSONObject result = status(true);
            JSONArray peripherals = new JSONArray();
            result.put("peripherals", peripherals);
            // rssi comes from ble.getRssi for each key at read time. If it is null, put drops the
            // "rssi" key for that device.
            for (Map.Entry<String, BluetoothDevice> item : ble.getPeripheral().entrySet()) {
                JSONObject peripheral = new JSONObject();
                peripheral.put("uuid", item.getKey());
                peripheral.put("name", item.getValue().getName());
                peripheral.put("rssi", ble.getRssi(item.getKey()));
                peripherals.put(peripheral);
            }
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取指定设备的Rssi</b>
     */
    public void jsmethod_getPeripheralRssi(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // getRssi is read right after requestRssi returns. If it yields null, the reply is
            // status false with rssi set to "".
            ble.requestRssi(uuid);
            Object rssi = ble.getRssi(uuid);
            JSONObject ret = status(rssi != null);
            ret.put("rssi", rssi == null ? "" : rssi);
            moduleContext.success(ret);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>停止扫描周边的蓝牙设备</b>
     */
    public void jsmethod_stopScan(final UZModuleContext moduleContext) throws JSONException {
        try {
            ble.stopScan();
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>蓝牙设备链接</b>
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // Unlike connectClassic, this runs on the caller's thread and replies once ble.connect
            // returns.
            ble.connect(context(), uuid);
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取是否与蓝牙链接着</b>
     */
    public void jsmethod_isConnected(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            moduleContext.success(status(ble.isConnected(uuid)));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>断开蓝牙链接</b>
     */
    public void jsmethod_disconnect(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // An empty or missing peripheralUUID calls the no-argument disconnect; otherwise only
            // the named device is passed.
            if (TextUtils.isEmpty(uuid)) {
                ble.disconnect();
            } else {
                ble.disconnect(uuid);
            }
            moduleContext.success(status(true));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取指定蓝牙设备的所有服务</b>
     */
    public void jsmethod_discoverService(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");

            JSONObject result = status(true);
            JSONArray services = new JSONArray();
            result.put("services", services);
            for (BluetoothGattService service : ble.discoverService(uuid)) {
                // UUID.toString gives lowercase hex, so "0000180a-..." is returned as
                // "0000180A-..." and JS comparisons must use the uppercase form.
                services.put(service.getUuid().toString().toUpperCase());
            }
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取指定蓝牙设备服务的特征</b>
     */
    public void jsmethod_discoverCharacteristics(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            String serviceUUID = moduleContext.optString("serviceUUID");

            JSONObject result = status(true);
            JSONArray characteristics = new JSONArray();
            result.put("characteristics", characteristics);
            // serviceUUID is passed as received; the characteristic UUIDs come back uppercased,
            // like the service list.
            for (BluetoothGattCharacteristic characteristic : ble.discoverCharacteristics(uuid, serviceUUID)) {
                characteristics.put(characteristic.getUuid().toString().toUpperCase());
            }
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>向蓝牙写入指定的命令</b>
     */
    public void jsmethod_writeValueForCharacteristic(final UZModuleContext moduleContext) throws JSONException {
        // The arguments are read before queuing and captured by the Runnable, so the task uses the
        // values from this call.
        String uuid = moduleContext.optString("peripheralUUID");
        String serviceUUID = moduleContext.optString("serviceUUID");
        String characteristicUUID = moduleContext.optString("characteristicUUID");
        String command = moduleContext.optString("value");
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // status holds the boolean returned by writeValueForCharacteristic once the
                    // queued task runs.
                    moduleContext.success(status(ble.writeValueForCharacteristic(uuid, serviceUUID, characteristicUUID, command)));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>设置订阅蓝牙主动上报的数据</b>
     */
    public void jsmethod_setSimpleNotify(final UZModuleContext moduleContext) throws JSONException {
        commandThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = moduleContext.optString("peripheralUUID");
                    String serviceUUID = moduleContext.optString("serviceUUID");
                    String characteristicUUID = moduleContext.optString("characteristicUUID");
                    // Notify setup is queued behind any pending writes, so a write queued earlier
                    // runs before the subscription exists.
                    moduleContext.success(status(ble.setSimpleNotify(uuid, serviceUUID, characteristicUUID)));
                } catch (Throwable e) {
                    moduleContext.error(error(e));
                }
            }
        });
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>获取订阅的所有简单上报数据</b>
     */
    public void jsmethod_getAllSimpleNotifyData(final UZModuleContext moduleContext) throws JSONException {
        JSONObject result = status(true);
        // Each map key becomes a top-level key beside "status", holding {"data": [...]} built from
        // that key's set of strings.
        for (Map.Entry<String, Set<String>> entry : ble.getAllSimpleNotifyData().entrySet()) {
            result.put(entry.getKey(), new JSONObject().put("data", new JSONArray(entry.getValue())));
        }
        moduleContext.success(result);
    }

    /**
     * 适用于蓝牙<br/><br/>
     * <b>取出指定蓝牙的数据</b>
     */
    public void jsmethod_popSimpleNotifyData(final UZModuleContext moduleContext) {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // At most 30 entries are asked for when "max" is absent; popSimpleNotifyData decides
            // how many it removes and returns.
            int maxSize = moduleContext.optInt("max", 30);
            JSONObject result = status(true);
            JSONArray data = new JSONArray(ble.popSimpleNotifyData(uuid, maxSize));
            result.put("data", data);
            moduleContext.success(result);
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }


    /**
     * 适用于蓝牙<br/><br/>
     * <b>清空数据</b>
     */
    public void jsmethod_clearAllSimpleNotifyData(final UZModuleContext moduleContext) throws JSONException {
        // Runs directly on the caller's thread, not through commandThread.
        ble.clearAllSimpleNotifyData();
        moduleContext.success(status(true));
    }


    /**
     * 适用于蓝牙<br/><br/>
     * <b>调整MTU</b>
     */
    public void jsmethod_requestMtu(final UZModuleContext moduleContext) throws JSONException {
        try {
            String uuid = moduleContext.optString("peripheralUUID");
            // The MTU is read before the request, so "lastMtu" is the value before this call. The
            // reply does not wait for the new MTU, which getMtu or statusOTA can read later.
            int lastMTU = ble.getMtu(uuid);
            // 23 is sent when the caller gives no "mtu".
            int mtu = moduleContext.optInt("mtu", 23);
            ble.requestMtu(uuid, mtu);
            moduleContext.success(status(true).put("lastMtu", lastMTU));
        } catch (Throwable e) {
            moduleContext.error(error(e));
        }
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>检查位置权限是否已授予</b>
     */
    public void jsmethod_isGPSGranted(final UZModuleContext moduleContext) throws JSONException {
        // Only ACCESS_FINE_LOCATION is checked; coarse location alone reports false.
        moduleContext.success(status(isGranted(Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>申请位置权限</b>
     */
    public void jsmethod_grantGPS(final UZModuleContext moduleContext) throws JSONException {
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // requestPermissions only shows the system prompt. The reply below is sent before the
            // user answers, so callers must poll isGPSGranted for the outcome.
            grant(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        moduleContext.success(status(true));
    }


    /**
     * 适用于安卓<br/><br/>
     * <b>检查蓝牙扫描权限是否已授予</b>
     */
    public void jsmethod_isBTScanGranted(final UZModuleContext moduleContext) throws JSONException {
        // On API 30 and lower this reports true without a check, since these permissions are not
        // runtime permissions there.
        moduleContext.success(status(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || isGranted(permissions)));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>申请蓝牙扫描权限</b>
     */
    public void jsmethod_grantBTScan(final UZModuleContext moduleContext) throws JSONException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Both entries of permissions are asked for in one prompt, and the reply does not wait
            // for the answer.
            grant(permissions);
        }
        moduleContext.success(status(true));
    }


    /**
     * 适用于安卓<br/><br/>
     * <b>检查蓝牙是否开启</b>
     */
    public void jsmethod_isBTEnabled(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(ble.getBluetoothAdapter().isEnabled()));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>请求开启蓝牙</b>
     */
    public void jsmethod_enableBT(final UZModuleContext moduleContext) throws JSONException {
        if (!ble.getBluetoothAdapter().isEnabled()) {
            // ACTION_REQUEST_ENABLE opens the system dialog that asks the user to turn Bluetooth
            // on. The reply is status true whether or not the user agrees.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK is needed because context() may not be an Activity, and
            // Android requires this flag to start an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        }
        moduleContext.success(status(true));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>检查GPS是否开启</b>
     */
    public void jsmethod_isGPSEnabled(final UZModuleContext moduleContext) throws JSONException {
        moduleContext.success(status(isLocationEnabled()));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>启用GPS</b>
     */
    public void jsmethod_enableGPS(final UZModuleContext moduleContext) throws JSONException {
        if (!isLocationEnabled()) {
            // This only opens the location settings screen; the user must switch location on
            // there.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        }
        moduleContext.success(status(true));
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>获取包名</b>
     */
    public void jsmethod_getPackageName(final UZModuleContext moduleContext) throws JSONException {
        JSONObject result = status(true);
        result.put("name", getPackageName());
        moduleContext.success(result);
    }

    /**
     * 适用于安卓<br/><br/>
     * <b>使手机震动</b>
     */
    public void jsmethod_vibrate(final UZModuleContext moduleContext) throws JSONException {
        long ms = moduleContext.optLong("ms");
        // The duration is passed to vibrate(long) exactly as received in "ms".
        getVibrator().vibrate(ms);
        moduleContext.success(status(true));
    }


    /**
     * The system service is looked up once per instance and then reused.
     */
    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    /**
     * Either provider counts. For example, network location on with GPS off still makes
     * isGPSEnabled report true.
     */
    private boolean isLocationEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    /**
     * Every entry must be granted, so one denial gives false, and an empty array gives true.
     */
    private boolean isGranted(String[] permissions){
        for(String permission : permissions){
            if (!isGranted(permission)) return false;
        }
        return true;
    }
    private boolean isGranted(String permission) {
        // Checked against the activity, so this needs an attached activity; checkSelfPermission
        // exists on API 23 and later.
        return activity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void grant(String... permissions) {
        // The request code 200 is passed to requestPermissions, but nothing here reads the result;
        // callers learn the outcome from the is...Granted methods.
        activity().requestPermissions(permissions, 200);
    }

    private String getPackageName() {
        return activity().getPackageName();
    }

    private Vibrator getVibrator() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return mVibrator;
    }

    private String exceptionInfo(Throwable e) {
        // printStackTrace writes into the buffer, which is then turned into a string with the
        // platform default charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pout = new PrintWriter(out);
        e.printStackTrace(pout);
        pout.flush();
        return out.toString();
    }

    /**
     * @param moduleContext 开始Udp服务任务
     * @throws JSONException
     */

    public void jsmethod_udpStart(final UZModuleContext moduleContext) throws JSONException {
        int port = moduleContext.optInt("port");
        int buffSize = moduleContext.optInt("buffSize");
        // The timeout defaults to 2000 when absent and is handed to bind; buffSize is handed to
        // each get call.
        int timeout = moduleContext.optInt("timeout", 2000);
        if (udp.isClosed()) {
            // Each start binds a UDP of its own here, before its loop is queued, so a start right
            // after this one is refused, and an ending loop stops only the socket it read from.
            UDP receiver = udp = new UDP();
            try {
                receiver.bind(port, timeout);
            } catch (Exception e) {
                moduleContext.error(error(e));
                receiver.stop();
                return;
            }
            // The loop runs on udpThread, so this method returns right after queuing it, having
            // sent no reply yet.
            udpThread.execute(() -> {
                try {
                    while (!receiver.isClosed()) {
                        DatagramPacket packet = receiver.get(buffSize);
                        JSONObject result = status(true);
                        result.put("data", Utils.toJsonArray(packet));
                        result.put("address", packet.getAddress().getHostAddress());
                        result.put("length", packet.getLength());
                        result.put("port", packet.getPort());
                        // Each packet goes through success(result, false) on the same callback, so
                        // one udpStart call produces many replies, one per datagram.
                        moduleContext.success(result, false);
                    }
                } catch (Exception e) {
                    // Any exception thrown by get reports an error on the same callback that
                    // received the packets, then stops this start's socket.
                    moduleContext.error(error(e));
                    receiver.stop();
                }
            });
        } else {
            // An open udp refuses a new start; jsmethod_udpStop has to close it first.
            moduleContext.error(error("Please stop the udp service first"));
        }
    }


    /**
     * @param moduleContext udp 发送数据
     * @throws JSONException
     */

    public void jsmethod_udpSend(final UZModuleContext moduleContext) throws JSONException {
        String address = moduleContext.optString("address");
        int port = moduleContext.optInt("port");
        // data is read as a JSON array of byte values and value as a hex string, both before the
        // task is queued.
        JSONArray jsonArray = moduleContext.optJSONArray("data");
        String hex = moduleContext.optString("value");
        udpThread.execute(() -> {
            try {
                // InetSocketAddress tries to resolve the host name when it is constructed, which
                // happens here on udpThread.
                InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                // When both are given, the array wins; hex is used only when data is absent.
                if (jsonArray != null) {
                    // udp is read when the task runs, so a send queued just before a restart goes
                    // through whichever UDP is current at that moment.
                    udp.send(socketAddress, Utils.toByteArray(jsonArray));
                } else if (hex != null) {
                    udp.send(socketAddress, Utils.hexToBytes(hex));
                }
                moduleContext.success(status(true));
            } catch (Exception e) {
                moduleContext.error(error(e));
            }
        });
    }


    /**
     * @param moduleContext 关闭udp 服务
     * @throws JSONException
     */

    public void jsmethod_udpStop(final UZModuleContext moduleContext) throws JSONException {
        // The running receive loop checks this same object while it is still the current one, so
        // closing it ends the loop's while condition.
        udp.stop();
        moduleContext.success(status(true));
    }
}
