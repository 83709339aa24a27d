/*
 * Drives BluetoothMeshModule, taken from BluetoothMeshPackage as the app gets it, with Robolectric
 * standing in for the Bluetooth stack. Each test calls module methods through call(), which idles
 * the main looper, and fires adapter, scanner and GATT callbacks by hand through the shadows.
 * Outcomes are read from the promises and from the events the React context records. The custom
 * advertiser shadow keeps the scan response, which the other shadows do not record.
 */
package com.dranovan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import reacthost.RecordingPromise;
import reacthost.RecordingReactContext;
import reacthost.ShadowArguments;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, BluetoothMeshModuleTest.ScanResponseAdvertiser.class})
public class BluetoothMeshModuleTest {
    // The module takes its UUIDs as arguments; these differ from BLEMeshService's and use fd00 and
    // fd01 on the Bluetooth base.
    private static final String SERVICE = "0000fd00-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fd01-0000-1000-8000-00805f9b34fb";
    // Eight characters: as text it is 8 bytes, and with SUFFIX the 32 hex chars decode to 16
    // bytes.
    private static final String SHORT_ID = "1a2b3c4d";
    private static final String SUFFIX = "00112233445566778899aabb";
    private static final String PEER = "AA:BB:CC:DD:EE:01";
    private static final String OTHER_PEER = "AA:BB:CC:DD:EE:02";

    /** Robolectric records no scan response: this keeps the last one. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class ScanResponseAdvertiser extends ShadowBluetoothLeAdvertiser {
        AdvertiseData scanResponse;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
                AdvertiseCallback callback) {
            this.scanResponse = scanResponse;
            // Passes on to the three-argument method so getLastAdvertisingData still records the
            // main data.
            startAdvertising(settings, data, callback);
        }
    }

    private RecordingReactContext context;
    private BluetoothAdapter adapter;
    private BluetoothMeshModule module;

    @Before
    public void setUp() {
        context = new RecordingReactContext(RuntimeEnvironment.getApplication());
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is on for every test; the disabled-state test turns it off and builds a new
        // module.
        shadowOf(adapter).setEnabled(true);
        module = (BluetoothMeshModule) new BluetoothMeshPackage().createNativeModules(context).get(0);
    }

    private RecordingPromise call(Consumer<Promise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        // Idling runs whatever the module posted to the main looper, so the promise is settled
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    // hex("0aff") gives {0x0a, (byte) 0xff}; an odd last character is ignored.
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** One advertising structure: length, type, then the data. */
    private static byte[] ad(int type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        byte[] data = out.toByteArray();
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // The length byte counts the type byte plus the data, so ad(0x09, "ab") gives {3, 0x09,
        // 'a', 'b'}.
        ad.write(data.length + 1);
        ad.write(type);
        ad.writeBytes(data);
        return ad.toByteArray();
    }

    private static byte[] serviceData(byte[] data) {
        // Type 0x16 is service data with a 16-bit UUID; 0x00, 0xfd is fd00 in little-endian order,
        // so ScanRecord files the data under SERVICE.
        return ad(0x16, new byte[] {0x00, (byte) 0xfd}, data);
    }

    private static byte[] manufacturerData(byte[] data) {
        // Type 0xff is manufacturer data; the first two bytes are company ID 0xFFFF, the key the
        // advertising test reads back.
        return ad(0xff, new byte[] {(byte) 0xff, (byte) 0xff}, data);
    }

    private static byte[] localName(String name) {
        return ad(0x09, name.getBytes(UTF_8));
    }

    private void deliverScanResult(String address, byte[]... structures) {
        // Each record opens with a 16-bit UUID list (type 0x03) naming fd00, as a device
        // advertising SERVICE would.
        byte[] record = ad(0x03, new byte[] {0x00, (byte) 0xfd});
        for (byte[] structure : structures) record = concat(record, structure);
        // RSSI -60 is what the discovery test expects back; the timestamp is 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
        // Hands the result to every callback the module registered with the scanner, as the stack
        // would.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    // The value is what a read of the characteristic returns, such as SUFFIX for the legacy peer.
    private static BluetoothGattService meshService(boolean withCharacteristic, String value) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withCharacteristic) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value.getBytes(UTF_8));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The handle of the last link opened to the address, with the peer's services in place. */
    private BluetoothGatt gattOf(String address, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // The newest handle is taken, since a later connect to the same address opens another one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        if (service != null) shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    private void connect(String address, BluetoothGattService service) {
        BluetoothGatt gatt = gattOf(address, service);
        // Reports the link as connected, then idles so the module can discover services and settle
        // waiting promises.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startScanningAndServer() {
        assertEquals("Scanning started", call(p -> module.startScanning(SERVICE, p)).value);
        // The server starts with an empty value, and its promise is not checked.
        module.startGattServer(SERVICE, CHARACTERISTIC, "", new RecordingPromise());
    }

    @Test
    public void advertisesShortIdThenFullIdOnceSuffixIsSet() {
        assertEquals("Advertising started", call(p -> module.startAdvertising(SERVICE, SHORT_ID, p)).value);
        ScanResponseAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        ParcelUuid uuid = ParcelUuid.fromString(SERVICE);
        assertArrayEquals(SHORT_ID.getBytes(UTF_8), advertiser.getLastAdvertisingData().getServiceData().get(uuid));

        assertEquals("Advertising started", call(p -> module.setAdvertisingData(SUFFIX, p)).value);
        byte[] fullId = hex(SHORT_ID + SUFFIX);
        assertArrayEquals(fullId, advertiser.getLastAdvertisingData().getServiceData().get(uuid));
        assertArrayEquals(fullId, advertiser.scanResponse.getManufacturerSpecificData().get(0xFFFF));

        assertEquals("Advertising stopped", call(module::stopAdvertising).value);
    }

    @Test
    public void advertisingAndScanningNeedBluetoothOn() {
        // BLE scanning while Bluetooth is off is also disabled, so no start call can go ahead.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        module = (BluetoothMeshModule) new BluetoothMeshPackage().createNativeModules(context).get(0);
        assertEquals("BLUETOOTH_DISABLED", call(p -> module.startAdvertising(SERVICE, SHORT_ID, p)).code);
        assertEquals("BLUETOOTH_DISABLED", call(p -> module.startScanning(SERVICE, p)).code);
        assertEquals("BLUETOOTH_DISABLED", call(p -> module.startGattServer(SERVICE, CHARACTERISTIC, "", p)).code);
    }

    @Test
    public void scanResultsCarryTheShortIdAndSuffixFromEachSource() {
        startScanningAndServer();
        deliverScanResult("AA:BB:CC:DD:EE:11", manufacturerData(hex("11111111" + SUFFIX)));
        deliverScanResult("AA:BB:CC:DD:EE:12", serviceData(hex("22222222" + SUFFIX)));
        deliverScanResult("AA:BB:CC:DD:EE:13", serviceData("33333333".getBytes(UTF_8)));
        deliverScanResult("AA:BB:CC:DD:EE:14", localName("4444aaaa"));

        List<ReadableMap> found = context.events("onDeviceDiscovered");
        // Every form is reported, in the order delivered, with the RSSI of the scan result.
        assertEquals(4, found.size());
        assertEquals("AA:BB:CC:DD:EE:11", found.get(0).getString("deviceAddress"));
        assertEquals(-60, found.get(0).getInt("rssi"));
        String[] names = {"11111111", "22222222", "33333333", "4444aaaa"};
        for (int i = 0; i < 4; i++) {
            // Raw ID bytes come out as lowercase hex, so each deviceName reads as the 8 characters
            // sent.
            assertEquals(names[i], found.get(i).getString("deviceName"));
            assertEquals(i < 2, found.get(i).hasKey("uuidSuffix"));
        }
        assertEquals(SUFFIX, found.get(1).getString("uuidSuffix"));
    }

    @Test
    public void ownAndInvalidIdsAreNotReported() {
        module.startAdvertising(SERVICE, SHORT_ID, new RecordingPromise());
        startScanningAndServer();
        deliverScanResult(PEER, serviceData(SHORT_ID.getBytes(UTF_8)));
        deliverScanResult(PEER, serviceData("not-hex!".getBytes(UTF_8)));
        deliverScanResult(PEER, localName("peer"));
        assertTrue(context.events("onDeviceDiscovered").isEmpty());
    }

    @Test
    public void stopScanningClosesTheLinks() {
        startScanningAndServer();
        // The scan result alone makes the module open a link, which gattOf then finds.
        deliverScanResult(PEER, serviceData("33333333".getBytes(UTF_8)));
        BluetoothGatt gatt = gattOf(PEER, null);
        shadowOf(gatt).notifyConnection(PEER);
        deliverScanResult(OTHER_PEER, serviceData("22222222".getBytes(UTF_8)));
        BluetoothGatt connecting = gattOf(OTHER_PEER, null);
        // OTHER_PEER's link never reports connected, so this caller is still waiting when scanning
        // stops.
        RecordingPromise waiting = call(p -> module.connectToDevice(OTHER_PEER, p));
        assertEquals("Scanning stopped", call(module::stopScanning).value);
        // Stopping the scan closes the open link and the one still connecting, rejects the waiter
        // with DISCONNECTED and unregisters the scan callback.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(connecting).isClosed());
        assertEquals("DISCONNECTED", waiting.code);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void legacyPeerSuffixIsReadOverGattAndCached() {
        startScanningAndServer();
        deliverScanResult(PEER, serviceData("33333333".getBytes(UTF_8)));
        // The peer advertises only a text ID, so the module links to it and reads the
        // characteristic; its value SUFFIX is the suffix.
        BluetoothGatt gatt = gattOf(PEER, meshService(true, SUFFIX));
        shadowOf(gatt).notifyConnection(PEER);
        shadowOf(Looper.getMainLooper()).idle();

        // The value read is reported as packet data from the peer's address, and the link is
        // closed after the read.
        ReadableMap packet = context.events("onPacketReceived").get(0);
        assertEquals(PEER, packet.getString("deviceAddress"));
        assertEquals(SUFFIX, packet.getString("data"));
        assertTrue(shadowOf(gatt).isClosed());

        deliverScanResult(PEER, serviceData("33333333".getBytes(UTF_8)));
        List<ReadableMap> found = context.events("onDeviceDiscovered");
        // The first discovery had no suffix; once it has been read, the next scan result for that
        // address carries it.
        assertFalse(found.get(0).hasKey("uuidSuffix"));
        assertEquals(SUFFIX, found.get(1).getString("uuidSuffix"));
    }

    @Test
    public void connectToDeviceResolvesEveryCallerOnceThePeerIsReady() {
        startScanningAndServer();
        // Two callers wait on the same address before its link is ready.
        RecordingPromise first = call(p -> module.connectToDevice(PEER, p));
        RecordingPromise second = call(p -> module.connectToDevice(PEER, p));
        assertFalse(first.settled);
        // When the link is ready both resolve with "connected", a later call gets
        // "already_connected", and onDeviceConnected is emitted.
        connect(PEER, meshService(true, ""));
        assertEquals("connected", first.value);
        assertEquals("connected", second.value);
        assertEquals("already_connected", call(p -> module.connectToDevice(PEER, p)).value);
        assertEquals(PEER, context.events("onDeviceConnected").get(0).getString("deviceAddress"));
    }

    @Test
    public void connectToDeviceRejectsWhenThePeerFails() {
        startScanningAndServer();
        // An empty address is rejected at once, without a link being opened.
        assertEquals("INVALID_ADDRESS", call(p -> module.connectToDevice("", p)).code);

        RecordingPromise noService = call(p -> module.connectToDevice(PEER, p));
        BluetoothGatt gatt = gattOf(PEER, null);
        shadowOf(gatt).notifyConnection(PEER);
        // The discovery callback is fired by hand because the peer has no services, which gives
        // SERVICE_NOT_FOUND.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertEquals("SERVICE_NOT_FOUND", noService.code);

        RecordingPromise noCharacteristic = call(p -> module.connectToDevice(OTHER_PEER, p));
        // The service is present but lacks the characteristic, which gives CHAR_NOT_FOUND.
        connect(OTHER_PEER, meshService(false, ""));
        assertEquals("CHAR_NOT_FOUND", noCharacteristic.code);
        // A retry on PEER gets no link event, so it stays pending until the timeout checked at the
        // end.
        RecordingPromise retry = call(p -> module.connectToDevice(PEER, p));

        String dropped = "AA:BB:CC:DD:EE:03";
        RecordingPromise disconnected = call(p -> module.connectToDevice(dropped, p));
        BluetoothGatt droppedGatt = gattOf(dropped, null);
        // A disconnect with an error status rejects the waiter with DISCONNECTED and emits
        // onDeviceDisconnected for that address.
        shadowOf(droppedGatt).getGattCallback().onConnectionStateChange(droppedGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("DISCONNECTED", disconnected.code);
        List<ReadableMap> gone = context.events("onDeviceDisconnected");
        assertEquals(dropped, gone.get(gone.size() - 1).getString("deviceAddress"));

        RecordingPromise timedOut = call(p -> module.connectToDevice("AA:BB:CC:DD:EE:04", p));
        // No link event ever comes: the promise is still open after 9 s and rejected with
        // CONNECTION_TIMEOUT once 10 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(timedOut.settled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("CONNECTION_TIMEOUT", timedOut.code);
        // The retry started earlier has passed its 10 s by now and is rejected the same way.
        assertEquals("CONNECTION_TIMEOUT", retry.code);
    }

    @Test
    public void gattServerServesReadsAndReportsWritesAndConnections() {
        // Setting the value before the server exists is rejected.
        assertEquals("GATT_NOT_STARTED", call(p -> module.setCharacteristicValue("x", p)).code);
        assertEquals("GATT server started", call(p -> module.startGattServer(SERVICE, CHARACTERISTIC, "hello", p)).value);
        BluetoothGattServer server = ReflectionHelpers.getField(module, "gattServer");
        BluetoothGattCharacteristic characteristic =
                server.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);

        // Reads are answered with the current value, and setCharacteristicValue changes what later
        // reads get.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(peer, 1, 0, characteristic);
        assertArrayEquals("hello".getBytes(UTF_8), shadowOf(server).getResponses().get(0));
        call(p -> module.setCharacteristicValue("changed", p));
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(peer, 2, 0, characteristic);
        assertArrayEquals("changed".getBytes(UTF_8), shadowOf(server).getResponses().get(1));

        shadowOf(server).notifyConnection(peer);
        // A plain write becomes a packet on its own, and the written bytes are echoed in its
        // response.
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 3, characteristic, false, true, 0, "packet".getBytes(UTF_8));
        // Two prepared fragments at offsets 0 and 5 are joined into "long write" when the write is
        // executed.
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 4, characteristic, true, true, 0, "long ".getBytes(UTF_8));
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 5, characteristic, true, true, 5, "write".getBytes(UTF_8));
        shadowOf(server).getGattServerCallback().onExecuteWrite(peer, 6, true);
        shadowOf(server).notifyDisconnection(peer);
        List<ReadableMap> packets = context.events("onPacketReceived");
        assertEquals(2, packets.size());
        assertEquals(PEER, packets.get(0).getString("deviceAddress"));
        assertEquals("packet", packets.get(0).getString("data"));
        assertEquals("long write", packets.get(1).getString("data"));
        // Responses 0 and 1 were the reads, so index 2 is the echo of the plain write.
        assertArrayEquals("packet".getBytes(UTF_8), shadowOf(server).getResponses().get(2));
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(peer, 7, 3, characteristic);
        // Writes 3 to 5 and the execute each added a response, so this read is index 6; offset 3
        // of "changed" gives "nged".
        assertArrayEquals("nged".getBytes(UTF_8), shadowOf(server).getResponses().get(6));
        assertEquals(PEER, context.events("onDeviceConnected").get(0).getString("deviceAddress"));
        assertEquals(PEER, context.events("onDeviceDisconnected").get(0).getString("deviceAddress"));

        // Stopping closes the server, and setting the value is rejected again afterwards.
        assertEquals("GATT server stopped", call(module::stopGattServer).value);
        assertTrue(shadowOf(server).isClosed());
        assertEquals("GATT_NOT_STARTED", call(p -> module.setCharacteristicValue("x", p)).code);
    }

    @Test
    public void broadcastPacketWritesToReadyPeersAndTheServer() {
        startScanningAndServer();
        module.connectToDevice(PEER, new RecordingPromise());
        connect(PEER, meshService(true, ""));
        // OTHER_PEER's link is opened but never reported ready.
        module.connectToDevice(OTHER_PEER, new RecordingPromise());

        // Both clients count, but only PEER is written to now; OTHER_PEER's copy waits in its
        // queue, and the server's own characteristic takes the packet as its value.
        assertEquals("Packet broadcast to 2 clients (1 queued)", call(p -> module.broadcastPacket("hello", p)).value);
        assertArrayEquals("hello".getBytes(UTF_8), shadowOf(gattOf(PEER, null)).getLatestWrittenBytes());
        assertNull(shadowOf(gattOf(OTHER_PEER, null)).getLatestWrittenBytes());
        BluetoothGattServer server = ReflectionHelpers.getField(module, "gattServer");
        assertArrayEquals("hello".getBytes(UTF_8),
                server.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC)).getValue());
    }
}
