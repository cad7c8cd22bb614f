package com.example.modulebluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.provider.Settings;

import com.example.modulebluetooth.util.BLE;
import com.example.modulebluetooth.util.UDP;
import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.tool.RcspOTA;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One test a job, calling BT as the APICloud engine does. */
@RunWith(RobolectricTestRunner.class)
public class BTTest {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String A = "C0:00:00:00:00:01";
    static final String B = "C0:00:00:00:00:02";
    static final String C = "D0:00:00:00:00:01";

    Activity activity;
    BluetoothAdapter adapter;
    BT bt;

    @Before
    public void setUp() {
        BT.ble = new BLE();
        BT.classic = null;
        BT.ota = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bt = new BT(new UZWebView(activity));
    }

    @After
    public void tearDown() {
        BT.udp.stop();
    }

    /** Calls NAME with the JSON arguments and waits for its first answer; an error comes as {"error": err}. */
    JSONObject call(String name, String arguments) throws Exception {
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        UZModuleContext context = new UZModuleContext(new JSONObject(arguments), (ret, err, done) ->
                answers.add(ret != null ? ret : new JSONObject(Collections.singletonMap("error", err))));
        BT.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(bt, context);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError(name + " did not answer");
    }

    JSONObject call(String name) throws Exception {
        return call(name, "{}");
    }

    static String uuid(String address) {
        return "{\"peripheralUUID\": \"" + address + "\"}";
    }

    BluetoothDevice advertise(String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return device;
    }

    /** Scans, connects to address and lets the GATT report connected with the given services. */
    BluetoothGatt connected(String address, BluetoothGattService... services) throws Exception {
        BluetoothDevice device = advertise(address, "Peripheral", -50);
        call("scan");
        call("connect", uuid(address));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    static BluetoothGattService service(UUID service, UUID... characteristics) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(characteristic);
        }
        return gattService;
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    static String characteristicArgs(String address) {
        return "{\"peripheralUUID\": \"" + address + "\", \"serviceUUID\": \"" + SERVICE
                + "\", \"characteristicUUID\": \"" + CHARACTERISTIC + "\"";
    }

    @Test
    public void bluetoothStateIsUnauthorizedUntilScanAndConnectAreGranted() throws Exception {
        assertEquals("unauthorized", call("initManager").getString("state"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("poweredOn", call("initManager").getString("state"));
        assertTrue(call("isBTEnabled").getBoolean("status"));

        shadowOf(adapter).setEnabled(false);
        assertEquals("poweredOff", call("initManager").getString("state"));
        assertFalse(call("isBTEnabled").getBoolean("status"));
        call("enableBT");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantAsksAndroidWithRequestCode200() throws Exception {
        assertFalse(call("isBTScanGranted").getBoolean("status"));
        call("grantBTScan");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        assertTrue(call("isBTScanGranted").getBoolean("status"));

        assertFalse(call("isGPSGranted").getBoolean("status"));
        call("grantGPS");
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        assertTrue(call("isGPSGranted").getBoolean("status"));
        // Once granted, nothing more is asked.
        call("grantGPS");
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationIsOnWithEitherProviderAndEnableGPSOpensTheSettingsWhenOff() throws Exception {
        LocationManager location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(call("isGPSEnabled").getBoolean("status"));
        call("enableGPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(call("isGPSEnabled").getBoolean("status"));
        call("enableGPS");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanListsThePeripheralsFoundWithNameAndRssi() throws Exception {
        advertise(A, "Thermometer", -48);
        advertise(B, "Earbuds", -63);
        call("scan");
        JSONObject peripherals = new JSONObject();
        for (int i = 0; i < 2; i++) {
            JSONObject peripheral = call("getPeripheral").getJSONArray("peripherals").getJSONObject(i);
            peripherals.put(peripheral.getString("uuid"), peripheral);
        }
        assertEquals("Thermometer", peripherals.getJSONObject(A).getString("name"));
        assertEquals(-63, peripherals.getJSONObject(B).getInt("rssi"));
        assertEquals(-48, call("getPeripheralRssi", uuid(A)).getInt("rssi"));
        JSONObject unknown = call("getPeripheralRssi", uuid("C0:00:00:00:00:09"));
        assertFalse(unknown.getBoolean("status"));

        call("stopScan");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void isConnectedOnlyOnceTheGattReportsConnected() throws Exception {
        BluetoothDevice device = advertise(A, "Thermometer", -48);
        advertise(B, "Earbuds", -63);
        call("scan");
        call("connect", uuid(A));
        assertFalse(call("isConnected", uuid(A)).getBoolean("status"));
        // Connecting again while the first attempt is still connecting closes the first handle.
        call("connect", uuid(A));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(A);
        assertTrue(call("isConnected", uuid(A)).getBoolean("status"));

        call("disconnect");
        assertFalse(call("isConnected", uuid(A)).getBoolean("status"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void discoveryGivesUpperCaseUuids() throws Exception {
        connected(A, service(SERVICE, CHARACTERISTIC));
        assertEquals(SERVICE.toString().toUpperCase(), call("discoverService", uuid(A)).getJSONArray("services").getString(0));
        JSONObject characteristics = call("discoverCharacteristics", "{\"peripheralUUID\": \"" + A + "\", \"serviceUUID\": \"" + SERVICE + "\"}");
        assertEquals(CHARACTERISTIC.toString().toUpperCase(), characteristics.getJSONArray("characteristics").getString(0));
    }

    @Test
    public void writeSendsTheHexValuesBytes() throws Exception {
        BluetoothGatt gatt = connected(A, service(SERVICE, CHARACTERISTIC));
        assertTrue(call("writeValueForCharacteristic", characteristicArgs(A) + ", \"value\": \"0aff\"}").getBoolean("status"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
        // A device without the service answers an error.
        assertTrue(call("writeValueForCharacteristic", characteristicArgs(B) + ", \"value\": \"00\"}").has("error"));
    }

    @Test
    public void notifiedBytesAreKeptAsHexAndPopped() throws Exception {
        BluetoothGatt gatt = connected(A, service(SERVICE, CHARACTERISTIC));
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        UUID description = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
        characteristic.addDescriptor(new BluetoothGattDescriptor(description, BluetoothGattDescriptor.PERMISSION_READ));
        assertTrue(call("setSimpleNotify", characteristicArgs(A) + "}").getBoolean("status"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CONFIG).getValue());
        // Only the configuration descriptor is written.
        assertNull(characteristic.getDescriptor(description).getValue());

        notify(gatt, characteristic, new byte[]{0x0A, 0x1B});
        notify(gatt, characteristic, new byte[]{(byte) 0xFF});
        assertEquals("[\"0A1B\",\"FF\"]", call("getAllSimpleNotifyData").getJSONObject(A).getJSONArray("data").toString());
        assertEquals("[\"0A1B\"]", call("popSimpleNotifyData", "{\"peripheralUUID\": \"" + A + "\", \"max\": 1}").getJSONArray("data").toString());
        assertEquals("[\"FF\"]", call("popSimpleNotifyData", uuid(A)).getJSONArray("data").toString());
        call("clearAllSimpleNotifyData");
        assertFalse(call("getAllSimpleNotifyData").has(A));
    }

    @Test
    public void requestMtuAnswersTheMtuBeforeTheRequest() throws Exception {
        connected(A);
        assertEquals(23, call("requestMtu", "{\"peripheralUUID\": \"" + A + "\", \"mtu\": 185}").getInt("lastMtu"));
        assertEquals(185, call("requestMtu", uuid(A)).getInt("lastMtu"));
        assertEquals(23, (int) BT.ble.getMtu(A));
    }

    BluetoothDevice classic(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    void discover(BluetoothDevice... devices) throws Exception {
        call("scanClassic");
        for (BluetoothDevice device : devices) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classicScanKeepsClassicDevicesOnly() throws Exception {
        discover(classic(C, "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                classic("D0:00:00:00:00:02", "Keyboard", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                classic(A, "Thermometer", BluetoothDevice.DEVICE_TYPE_LE));
        assertTrue(adapter.isDiscovering());
        assertEquals(2, call("getPeripheralClassic").getJSONArray("peripherals").length());
        call("stopScanClassic");
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void pairingFollowsTheBondState() throws Exception {
        BluetoothDevice device = classic(C, "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setCreatedBond(true);
        discover(device);
        assertFalse(call("isPairClassic", uuid(C)).getBoolean("status"));
        call("pairClassic", uuid(C));
        assertTrue(call("isPairClassic", uuid(C)).getBoolean("status"));
        call("unpairClassic", uuid(C));
        assertFalse(call("isPairClassic", uuid(C)).getBoolean("status"));
        assertTrue(call("pairClassic", uuid("D0:00:00:00:00:09")).has("error"));
    }

    BluetoothSocket connectedClassic() throws Exception {
        BluetoothDevice device = classic(C, "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        discover(device);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(call("connectClassic", uuid(C)).getBoolean("status"));
        shadowOf(device).setConnected(true);
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void connectClassicOpensTheSppSocketAndDisconnectClosesIt() throws Exception {
        BluetoothSocket socket = connectedClassic();
        assertTrue(socket.isConnected());
        assertTrue(call("isConnectedClassic", uuid(C)).getBoolean("status"));
        call("disconnectClassic", uuid(C));
        assertFalse(socket.isConnected());
        assertFalse(call("isConnectedClassic", uuid(C)).getBoolean("status"));
    }

    @Test
    public void discoverServiceClassicGivesTheCachedUuids() throws Exception {
        BluetoothDevice device = classic(C, "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb")});
        discover(device);
        assertEquals("[\"0000110b-0000-1000-8000-00805f9b34fb\"]", call("discoverServiceClassic", uuid(C)).getJSONArray("services").toString());
    }

    @Test
    public void classicDataGoesOutAsBytesAndComesBackAsHex() throws Exception {
        BluetoothSocket socket = connectedClassic();
        assertTrue(call("writeValueClassic", "{\"peripheralUUID\": \"" + C + "\", \"value\": \"48ff\"}").getBoolean("status"));
        byte[] written = new byte[2];
        shadowOf(socket).getOutputStreamSink().read(written);
        assertArrayEquals(new byte[]{0x48, (byte) 0xFF}, written);

        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x01, (byte) 0xAB});
        assertFalse(call("readValueClassic", "{\"peripheralUUID\": \"" + C + "\", \"size\": 3}").has("data"));
        assertEquals("01AB", call("readValueClassic", "{\"peripheralUUID\": \"" + C + "\", \"size\": 2}").getString("data"));
        assertEquals("", call("readValueClassic", "{\"peripheralUUID\": \"" + C + "\", \"size\": 0}").getString("data"));
        assertFalse(call("readValueClassic", uuid(C)).has("data"));
        // A device without a socket answers false, and nothing to read.
        String unknown = "{\"peripheralUUID\": \"D0:00:00:00:00:09\", \"value\": \"00\", \"size\": 1}";
        assertFalse(call("writeValueClassic", unknown).getBoolean("status"));
        assertFalse(call("readValueClassic", unknown).has("error"));
    }

    void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void otaAuthenticatesReadsTheDeviceAndSendsTheFirmware() throws Exception {
        BluetoothGatt gatt = connected(B, service(SERVICE, CHARACTERISTIC),
                service(BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, BluetoothConstant.UUID_NOTIFICATION));
        BluetoothGattCharacteristic notify = gatt.getService(BluetoothConstant.UUID_SERVICE).getCharacteristic(BluetoothConstant.UUID_NOTIFICATION);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        call("loadOTA");
        JSONObject status = call("statusOTA");
        assertTrue(status.getBoolean("isAuthing"));
        assertEquals("onServicesDiscovered: 0", status.getString("message"));
        pass(600);
        // The stand-in's last frame asks for the device's information; the device answers.
        assertArrayEquals(RcspOTA.frame(RcspOTA.TARGET_INFO, new byte[0]), shadowOf(gatt).getLatestWrittenBytes());
        notify(gatt, notify, RcspOTA.frame(RcspOTA.TARGET_INFO, "{\"name\": \"Earbuds\", \"versionCode\": 3}".getBytes(StandardCharsets.UTF_8)));
        status = call("statusOTA");
        assertTrue(status.getBoolean("isAuthed"));
        assertEquals("Earbuds", status.getString("name"));
        assertEquals(500, status.getInt("mtu"));

        File firmware = File.createTempFile("firmware", ".ufw");
        byte[] bytes = new byte[1200];
        Arrays.fill(bytes, (byte) 7);
        bytes[1199] = 9;
        Files.write(firmware.toPath(), bytes);
        assertTrue(call("startOTA", "{\"path\": \"" + firmware.getPath() + "\"}").getBoolean("status"));
        for (int i = 0; i < 200 && call("statusOTA").getBoolean("isOTA"); i++) {
            Thread.sleep(10);
        }
        status = call("statusOTA");
        assertEquals(100, status.getDouble("progress"), 0);
        assertEquals("stop OTA", status.getString("message"));
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(9, last[last.length - 1]);

        call("rebootOTA");
        assertArrayEquals(RcspOTA.frame(RcspOTA.REBOOT, new byte[0]), shadowOf(gatt).getLatestWrittenBytes());
        call("unloadOTA");
        assertFalse(call("isConnected", uuid(B)).getBoolean("status"));
    }

    @Test
    public void udpAnswersEveryDatagramAndRefusesASecondStart() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        BlockingQueue<JSONObject> udpAnswers = new LinkedBlockingQueue<>();
        String to = "\"address\": \"127.0.0.1\", \"port\": " + port;
        CountDownLatch restarted = new CountDownLatch(1);
        UZModuleContext start = new UZModuleContext(new JSONObject("{\"port\": " + port + ", \"buffSize\": 16, \"timeout\": 5000}"),
                (ret, err, done) -> {
                    udpAnswers.add(ret != null ? ret : err);
                    // A loop that ends on udpStop finishes only after the next start.
                    try {
                        restarted.await(err != null ? 5 : 0, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                });
        bt.jsmethod_udpStart(start);
        // A start right after it is refused.
        UZModuleContext second = new UZModuleContext(new JSONObject("{\"port\": " + port + "}"), (ret, err, done) -> udpAnswers.add(err));
        bt.jsmethod_udpStart(second);
        assertEquals("Please stop the udp service first", udpAnswers.poll(5, TimeUnit.SECONDS).getString("message"));

        call("udpSend", "{" + to + ", \"value\": \"48ff\"}");
        JSONObject packet = udpAnswers.poll(5, TimeUnit.SECONDS);
        assertEquals("[72,-1]", packet.getJSONArray("data").toString());
        assertEquals("127.0.0.1", packet.getString("address"));
        assertEquals(2, packet.getInt("length"));
        assertTrue(packet.getInt("port") > 0);
        // A data array goes before the hex value.
        call("udpSend", "{" + to + ", \"data\": [1, 255], \"value\": \"00\"}");
        assertEquals("[1,-1]", udpAnswers.poll(5, TimeUnit.SECONDS).getJSONArray("data").toString());

        call("udpStop");
        assertTrue(BT.udp.isClosed());
        // Started again before the old loop ends, the new socket outlives it.
        assertTrue(udpAnswers.poll(5, TimeUnit.SECONDS).getString("message").contains("Socket closed"));
        bt.jsmethod_udpStart(start);
        restarted.countDown();
        call("udpSend", "{" + to + ", \"value\": \"01\"}");
        assertEquals("[1]", udpAnswers.poll(5, TimeUnit.SECONDS).getJSONArray("data").toString());
    }

    @Test
    public void getPackageNameGivesTheAppsPackage() throws Exception {
        assertEquals(activity.getPackageName(), call("getPackageName").getString("name"));
    }

    @Test
    public void vibrateForMs() throws Exception {
        call("vibrate", "{\"ms\": 300}");
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
