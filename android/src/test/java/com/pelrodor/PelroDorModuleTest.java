/*
 * Exercises PelroDorModule through the promise-and-event surface React Native sees, on
 * Robolectric's simulated Bluetooth adapter. Each test creates the module from PelroDorPackage and
 * invokes its methods through call, which idles the main looper so that posted work settles before
 * the RecordingPromise is checked. Emitted events are read back from RecordingReactContext by
 * name. Remote peers are simulated three ways: discover feeds crafted scan results to the
 * registered scan callbacks, connectPeer completes the client link the module opens, and receive
 * injects write requests into the module's own GATT server, reached by reflection. File-transfer
 * tests instead step the looper one task at a time, so each packet written to a link can be
 * captured and replayed into a second, receiving module.
 */
package com.pelrodor;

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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import reacthost.RecordingPromise;
import reacthost.RecordingReactContext;
import reacthost.ShadowArguments;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class PelroDorModuleTest {
    /**
     * 16-bit IDs 0xfd2a and 0xfd2b expanded into the Bluetooth base UUID; discover hard-codes
     * 0x2a, 0xfd (little-endian) in its advertisement bytes, so changing SERVICE means changing
     * those bytes too.
     */
    private static final UUID SERVICE = UUID.fromString("0000fd2a-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fd2b-0000-1000-8000-00805f9b34fb");
    /**
     * Peer addresses and IDs: each ID is 16 hex digits, the same shape as the module's own device
     * ID, and hex turns it into the 8 bytes a peer advertises.
     */
    private static final String PEER = "AA:BB:CC:DD:EE:01";
    private static final String PEER_ID = "0102030405060708";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    private static final String OTHER_ID = "1112131415161718";

    /**
     * Tasks posted to the main thread run only when a test calls idle, idleFor or runOneTask on
     * this looper, which is how the tests control timing.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private RecordingReactContext context;
    private BluetoothAdapter adapter;
    private PelroDorModule module;

    @Before
    public void setUp() {
        // Each test gets a fresh recording context and an enabled adapter; the module made here is
        // not initialized, and tests that need a running one replace it through started.
        context = new RecordingReactContext(RuntimeEnvironment.getApplication());
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        module = newModule(context);
    }

    private static PelroDorModule newModule(RecordingReactContext context) {
        // Takes the first module the package creates, so this cast depends on PelroDorModule
        // coming first in that list.
        return (PelroDorModule) new PelroDorPackage().createNativeModules(context).get(0);
    }

    private RecordingPromise call(Consumer<Promise> method) {
        RecordingPromise promise = new RecordingPromise();
        // idle runs every task due at the current clock time but not delayed ones, so a promise
        // that waits on a timer stays pending, which the rate-limit check in
        // peersConnectAndDisconnectWithinTheCapAndRateLimit relies on.
        method.accept(promise);
        looper.idle();
        return promise;
    }

    private PelroDorModule started(RecordingReactContext context, JavaOnlyMap config) {
        // Builds a separate module on the given context, so a test can have both a sender and a
        // receiver; comparing with the exact text "resolved: null" fails on any rejection, whose
        // text names its code. A null config leaves the module's defaults.
        PelroDorModule module = newModule(context);
        assertEquals("resolved: null", call(p -> module.initialize(config, p)).toString());
        assertEquals("resolved: null", call(module::start).toString());
        return module;
    }

    private static BluetoothGattServer serverOf(PelroDorModule module) {
        // Reads the module's private field bleService, then that object's gattServer, by
        // reflection; renaming either field breaks every test that sends to or inspects the
        // server.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(module, "bleService"), "gattServer");
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte, and length / 2 rounds down, so a trailing odd digit is ignored;
        // "0102" gives {1, 2}, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A peer's advertisement: the mesh service UUID and the peer's ID in its service data. */
    private void discover(String address, String peerId) {
        byte[] id = hex(peerId);
        // Two advertising structures, each led by a length byte counting its type byte and data:
        // {3, 0x03, 0x2a, 0xfd} lists the 16-bit service UUID, and {3 + n, 0x16, 0x2a, 0xfd}
        // starts service data for that UUID, followed by the n ID bytes. An 8-byte ID gives a
        // length byte of 11 and a 16-byte record.
        byte[] record = new byte[8 + id.length];
        System.arraycopy(new byte[] {3, 0x03, 0x2a, (byte) 0xfd, (byte) (3 + id.length), 0x16, 0x2a, (byte) 0xfd}, 0, record, 0, 8);
        System.arraycopy(id, 0, record, 8, id.length);
        // RSSI -50 is the value discoveryReportsPeersAndStopsAndRestartsTheScan expects in
        // onPeerDiscovered.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0);
        // The result reaches every callback currently registered; after the scan is stopped there
        // are none, so the advertisement is silently lost.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        looper.idle();
    }

    private BluetoothGatt linkTo(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // The most recent link the module opened to that address, or null when it opened none,
        // which is how tests check that a capped connect never started.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Discovers the peer, links to it (waiting out the rate limit) and lets it accept the link. */
    private BluetoothGatt connectPeer(PelroDorModule module, String address, String peerId) {
        discover(address, peerId);
        // The promise is discarded; success is judged by the link and the onPeerConnected event.
        // Advancing the clock by the default rate limit lets a connect the module deferred go
        // ahead.
        module.connectToPeer(peerId, new RecordingPromise());
        looper.idleFor(Duration.ofMillis(BLEMeshService.DEFAULT_CONNECTION_RATE_LIMIT_MS));
        BluetoothGatt gatt = linkTo(address);
        // The remote side's service carries a writable mesh characteristic and is registered
        // before the connection is reported, so it is already discoverable when the connection
        // callback fires.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        looper.idle();
        return gatt;
    }

    /** Hands a packet to the module's GATT server as a peer's write request. */
    private void receive(PelroDorModule module, String fromAddress, byte[] packet) {
        BluetoothGattServer server = serverOf(module);
        BluetoothGattCharacteristic characteristic = server.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // Request ID 1, not a prepared write, response needed, offset 0: one whole packet in a
        // single write, unlike the fragmented prepared writes in
        // receivedPacketsAreDeliveredOnceAndRelayedWhileHopsRemain.
        shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(fromAddress), 1, characteristic,
                false, true, 0, packet);
        looper.idle();
    }

    /** Runs the queued main-thread tasks one at a time, keeping each packet written to the link. */
    private List<JSONObject> runCollectingWrites(BluetoothGatt gatt, int maxTasks, List<byte[]> raw) throws Exception {
        List<JSONObject> writes = new ArrayList<>();
        // getLatestWrittenBytes holds only the last write, so the looper is stepped one task at a
        // time, and an array is recorded only when it is not the same object as the last one kept;
        // a task that writes nothing leaves the old array and adds nothing. maxTasks bounds the
        // loop, which also ends early once the queue is empty.
        for (int i = 0; i < maxTasks && !looper.isIdle(); i++) {
            looper.runOneTask();
            byte[] latest = shadowOf(gatt).getLatestWrittenBytes();
            if (latest != null && (raw.isEmpty() || raw.get(raw.size() - 1) != latest)) {
                raw.add(latest);
                // Packets are UTF-8 JSON text; a write that is not JSON makes this throw and fails
                // the test.
                writes.add(new JSONObject(new String(latest, UTF_8)));
            }
        }
        return writes;
    }

    private static JSONObject message(String id, String to, int hops) throws Exception {
        // A mesh packet from PEER_ID; "to" decides whether the receiving module delivers it or
        // relays it, and "hops" is how many further relays it allows.
        return new JSONObject().put("id", id).put("type", "message").put("from", PEER_ID).put("to", to)
                .put("hops", hops).put("payload", "hi");
    }

    @Test
    public void callsNeedInitializeAndInitializeNeedsBluetoothOn() {
        // Calls before initialize reject with NOT_INITIALIZED; initialize with the adapter off
        // rejects with BLUETOOTH_DISABLED and leaves the module uninitialized, as the final
        // getPeers shows.
        assertEquals("NOT_INITIALIZED", call(module::start).code);
        assertEquals("NOT_INITIALIZED", call(module::getDeviceId).code);
        shadowOf(adapter).setEnabled(false);
        assertEquals("BLUETOOTH_DISABLED", call(p -> module.initialize(null, p)).code);
        assertEquals("NOT_INITIALIZED", call(module::getPeers).code);
    }

    @Test
    public void startServesAdvertisesAndScansUntilStop() {
        module = started(context, null);
        BluetoothGattServer server = serverOf(module);
        assertFalse(shadowOf(server).isClosed());
        assertTrue(server.getService(SERVICE).getCharacteristic(CHARACTERISTIC) != null);
        String deviceId = (String) call(module::getDeviceId).value;
        // The advertisement's service data under SERVICE is the device ID's 8 bytes, the same
        // layout discover builds for a peer.
        byte[] advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceData().get(new ParcelUuid(SERVICE));
        assertArrayEquals(hex(deviceId), advertised);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // stop closes the server and removes the scan callback; calling it again still resolves,
        // so a second stop is harmless.
        assertEquals("resolved: null", call(module::stop).toString());
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("resolved: null", call(module::stop).toString());
    }

    @Test
    public void deviceIdIsKeptAcrossServices() {
        // Initializing the same module twice keeps its device ID of 16 lowercase hex digits.
        call(p -> module.initialize(null, p));
        String first = (String) call(module::getDeviceId).value;
        assertTrue(first.matches("[0-9a-f]{16}"));
        call(p -> module.initialize(null, p));
        assertEquals(first, call(module::getDeviceId).value);
    }

    @Test
    public void discoveryReportsPeersAndStopsAndRestartsTheScan() {
        module = started(context, null);
        discover(PEER, PEER_ID);
        // This advertisement carries the module's own ID, so only PEER may be reported: one event
        // and one peer.
        discover(OTHER, (String) call(module::getDeviceId).value);
        List<ReadableMap> found = context.events("onPeerDiscovered");
        assertEquals(1, found.size());
        assertEquals(PEER_ID, found.get(0).getString("peerId"));
        assertEquals(-50, found.get(0).getInt("rssi"));
        ReadableArray peers = (ReadableArray) call(module::getPeers).value;
        assertEquals(1, peers.size());
        assertEquals(PEER_ID, peers.getMap(0).getString("id"));
        assertFalse(peers.getMap(0).getBoolean("isConnected"));
        assertTrue(peers.getMap(0).getDouble("lastSeen") > 0);

        // stopDiscovery removes only the scan callback, and restartScanOnly registers it again
        // without closing the GATT server.
        call(module::stopDiscovery);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        call(module::restartScanOnly);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertFalse(shadowOf(serverOf(module)).isClosed());
    }

    @Test
    public void peersConnectAndDisconnectWithinTheCapAndRateLimit() {
        // A cap of one connection and a 5000 ms rate limit: with PEER linked, OTHER gets no link
        // and its connect rejects, as does a connect to an ID that was never discovered.
        module = started(context, JavaOnlyMap.of("maxConnections", 1, "connectionRateLimitMs", 5000));
        BluetoothGatt gatt = connectPeer(module, PEER, PEER_ID);
        assertEquals(PEER_ID, context.events("onPeerConnected").get(0).getString("peerId"));
        ReadableArray peers = (ReadableArray) call(module::getPeers).value;
        assertTrue(peers.getMap(0).getBoolean("isConnected"));

        discover(OTHER, OTHER_ID);
        assertNull(linkTo(OTHER));
        assertEquals("CONNECT_FAILED", call(p -> module.connectToPeer(OTHER_ID, p)).code);
        assertEquals("CONNECT_FAILED", call(p -> module.connectToPeer("ffffffffffffffff", p)).code);

        call(p -> module.disconnectFromPeer(PEER_ID, p));
        assertEquals(PEER_ID, context.events("onPeerDisconnected").get(0).getString("peerId"));
        assertTrue(shadowOf(gatt).isClosed());
        // After the disconnect, a connect to OTHER is accepted but held back: the promise stays
        // pending through idle and resolves only once the clock has moved on 5000 ms.
        RecordingPromise waiting = call(p -> module.connectToPeer(OTHER_ID, p));
        assertFalse(waiting.settled);
        looper.idleFor(Duration.ofMillis(5000));
        assertEquals("resolved: null", waiting.toString());

        BluetoothGatt other = connectPeer(module, OTHER, OTHER_ID);
        // A disconnection reported from the link side also emits onPeerDisconnected, here the
        // second such event.
        shadowOf(other).notifyDisconnection(OTHER);
        looper.idle();
        assertEquals(OTHER_ID, context.events("onPeerDisconnected").get(1).getString("peerId"));
    }

    @Test
    public void sendMessageWritesThePacketToConnectedPeers() throws Exception {
        module = started(context, null);
        // With no peer connected, a send rejects with SEND_FAILED.
        assertEquals("SEND_FAILED", call(p -> module.sendMessage("hello", null, p)).code);
        BluetoothGatt gatt = connectPeer(module, PEER, PEER_ID);
        RecordingPromise sent = call(p -> module.sendMessage("hello", PEER_ID, p));
        // The promise resolves with the packet's id, and the written packet carries the payload,
        // the recipient and this device as sender.
        JSONObject packet = new JSONObject(new String(shadowOf(gatt).getLatestWrittenBytes(), UTF_8));
        assertEquals(sent.value, packet.getString("id"));
        assertEquals("hello", packet.getString("payload"));
        assertEquals(PEER_ID, packet.getString("to"));
        assertEquals(call(module::getDeviceId).value, packet.getString("from"));
    }

    @Test
    public void receivedPacketsAreDeliveredOnceAndRelayedWhileHopsRemain() throws Exception {
        module = started(context, null);
        BluetoothGatt sender = connectPeer(module, PEER, PEER_ID);
        BluetoothGatt next = connectPeer(module, OTHER, OTHER_ID);
        String deviceId = (String) call(module::getDeviceId).value;

        // The same packet sent twice is delivered once, its id marking it as seen, and a packet
        // addressed to this device is not relayed to the other link.
        receive(module, PEER, message("m1", deviceId, 3).toString().getBytes(UTF_8));
        receive(module, PEER, message("m1", deviceId, 3).toString().getBytes(UTF_8));
        List<ReadableMap> received = context.events("onMessageReceived");
        assertEquals(1, received.size());
        assertEquals("m1", received.get(0).getString("messageId"));
        assertEquals(PEER_ID, received.get(0).getString("senderId"));
        assertEquals("hi", received.get(0).getString("content"));
        assertNull(shadowOf(next).getLatestWrittenBytes());

        // A packet for another ID is not delivered here; it is relayed to the other link with hops
        // lowered from 3 to 2 and is not written back to the link of the peer it came from.
        receive(module, PEER, message("m2", "ffffffffffffffff", 3).toString().getBytes(UTF_8));
        assertEquals(1, context.events("onMessageReceived").size());
        JSONObject relayed = new JSONObject(new String(shadowOf(next).getLatestWrittenBytes(), UTF_8));
        assertEquals("m2", relayed.getString("id"));
        assertEquals(2, relayed.getInt("hops"));
        assertNull(shadowOf(sender).getLatestWrittenBytes());

        // With hops 0 nothing is relayed: the other link's last write is still m2.
        receive(module, PEER, message("m3", "ffffffffffffffff", 0).toString().getBytes(UTF_8));
        assertEquals("m2", new JSONObject(new String(shadowOf(next).getLatestWrittenBytes(), UTF_8)).getString("id"));

        // A write longer than the MTU arrives as fragments and counts once executed.
        byte[] longWrite = message("m4", deviceId, 0).toString().getBytes(UTF_8);
        BluetoothGattServer server = serverOf(module);
        BluetoothGattCharacteristic characteristic = server.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        // Two prepared writes at offsets 0 and 20, then an execute; the first fragment's response,
        // third from last before those of the second fragment and the execute, echoes its bytes,
        // and the packet is delivered only after the execute.
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 2, characteristic, true, true, 0, Arrays.copyOf(longWrite, 20));
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 3, characteristic, true, true, 20,
                Arrays.copyOfRange(longWrite, 20, longWrite.length));
        shadowOf(server).getGattServerCallback().onExecuteWrite(peer, 4, true);
        looper.idle();
        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(Arrays.copyOf(longWrite, 20), responses.get(responses.size() - 3));
        assertEquals("m4", context.events("onMessageReceived").get(1).getString("messageId"));
    }

    @Test
    public void sentFileArrivesWhole() throws Exception {
        module = started(context, null);
        File file = new File(context.getCacheDir(), "photo.png");
        // Two full chunks and a 17-byte tail make three packets; the byte values count up and wrap
        // every 256.
        byte[] bytes = new byte[BLEMeshService.CHUNK_SIZE * 2 + 17];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        JavaOnlyMap options = JavaOnlyMap.of("fileName", "pic.png", "mimeType", "image/png");
        // A text/plain type rejects with INVALID_FILE_TYPE and a missing file with
        // SEND_FILE_FAILED, both before any peer is connected.
        assertEquals("INVALID_FILE_TYPE", call(p -> module.sendFile(file.getPath(), JavaOnlyMap.of("mimeType", "text/plain"), p)).code);
        assertEquals("SEND_FILE_FAILED", call(p -> module.sendFile("/no/such/file.png", options, p)).code);

        BluetoothGatt gatt = connectPeer(module, PEER, PEER_ID);
        RecordingPromise sent = new RecordingPromise();
        // Called directly rather than through call, so the looper can be stepped one task at a
        // time and each chunk's packet captured from the link.
        module.sendFile(file.getPath(), options, sent);
        List<byte[]> chunks = new ArrayList<>();
        assertEquals(3, runCollectingWrites(gatt, 100, chunks).size());
        List<ReadableMap> progress = context.events("onTransferProgress");
        // The third progress event reports the whole file as sent, keyed by the transfer ID the
        // promise resolved with.
        assertEquals(sent.value, progress.get(2).getString("transferId"));
        assertEquals(bytes.length, progress.get(2).getDouble("bytesSent"), 0);
        assertEquals(bytes.length, progress.get(2).getDouble("totalBytes"), 0);

        // A second module on its own context acts as receiver, given the captured packets as
        // writes from PEER; it reassembles the bytes and names the file from the options, not from
        // the source path.
        RecordingReactContext receiverContext = new RecordingReactContext(RuntimeEnvironment.getApplication());
        PelroDorModule receiver = started(receiverContext, null);
        for (byte[] chunk : chunks) receive(receiver, PEER, chunk);
        ReadableMap received = receiverContext.events("onFileReceived").get(0);
        assertEquals(sent.value, received.getString("transferId"));
        assertEquals("pic.png", received.getString("fileName"));
        assertEquals("image/png", received.getString("mimeType"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(received.getString("filePath")).toPath()));
    }

    @Test
    public void cancelledTransferStopsAndTheReceiverDropsIt() throws Exception {
        module = started(context, null);
        File file = new File(context.getCacheDir(), "big.png");
        // Ten chunks, so the transfer is still running when it is cancelled after two looper
        // tasks.
        Files.write(file.toPath(), new byte[BLEMeshService.CHUNK_SIZE * 10]);
        BluetoothGatt gatt = connectPeer(module, PEER, PEER_ID);
        RecordingPromise sent = new RecordingPromise();
        module.sendFile(file.getPath(), JavaOnlyMap.of("fileName", "big.png", "mimeType", "image/png"), sent);
        List<byte[]> raw = new ArrayList<>();
        List<JSONObject> writes = runCollectingWrites(gatt, 2, raw);
        module.cancelTransfer((String) sent.value, new RecordingPromise());
        writes.addAll(runCollectingWrites(gatt, 100, raw));
        // Exactly three packets leave: two chunks, the second with seq 1, then a cancel packet;
        // cancelling the same ID again rejects with CANCEL_FAILED.
        assertEquals(3, writes.size());
        assertEquals(1, writes.get(1).getInt("seq"));
        assertEquals("cancel", writes.get(2).getString("type"));
        assertEquals("CANCEL_FAILED", call(p -> module.cancelTransfer((String) sent.value, p)).code);

        RecordingReactContext receiverContext = new RecordingReactContext(RuntimeEnvironment.getApplication());
        PelroDorModule receiver = started(receiverContext, null);
        for (byte[] packet : raw) receive(receiver, PEER, packet);
        // Chunks still on their way after the cancel no longer make a file.
        for (int seq = 2; seq < 10; seq++) {
            // Late chunks are copies of the second chunk with fresh ids, since a repeated id would
            // be dropped as already seen and prove nothing.
            JSONObject late = new JSONObject(new String(raw.get(1), UTF_8)).put("id", "late" + seq).put("seq", seq);
            receive(receiver, PEER, late.toString().getBytes(UTF_8));
        }
        // Neither an onFileReceived event nor a big.png in the files directory may appear.
        assertTrue(receiverContext.events("onFileReceived").isEmpty());
        assertFalse(new File(context.getFilesDir(), "big.png").exists());
    }

    @Test
    public void invalidateStopsTheService() {
        module = started(context, null);
        BluetoothGattServer server = serverOf(module);
        // invalidate, which the host calls on teardown, closes the server and stops the scan, as
        // stop does.
        module.invalidate();
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
