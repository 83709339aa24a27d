/*
 * Runs both sides of a Bluetooth LE peer link for a React Native app. It advertises this device's
 * 8-character short ID, and once setAdvertisingData supplies a 24-hex-character suffix, it
 * advertises the full 16-byte ID instead. It scans for the same service UUID, reports peers to
 * JavaScript as onDeviceDiscovered, and opens a GATT client link only when a peer's advertisement
 * yields no suffix. A GATT server hosts one readable, writable characteristic whose value peers
 * read and whose incoming writes become onPacketReceived events, while broadcastPacket writes to
 * each client link that finished service discovery. Client state lives in concurrent maps and sets
 * keyed by device address, and only startGattServer sets the characteristic UUID that client
 * discovery and broadcasts look up, so it has to run before them.
 */
package com.dranovan.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothMeshModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BluetoothMesh";
    private static final String MODULE_NAME = "BluetoothMeshModule";
    /**
     * Delay after which the task from scheduleConnectionTimeout tears down a client link that has
     * not reached STATE_CONNECTED or cached a suffix; for example, a peer that stops answering is
     * dropped and its waiting callers are rejected 10 000 ms after connectGatt.
     */
    private static final long GATT_CONNECTION_TIMEOUT_MS = 10000; // 10 seconds
    
    private final ReactApplicationContext reactContext;
    /**
     * Kept for opening the GATT server; the adapter below comes from it.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * May be null after the constructor when Bluetooth was off at startup, since the adapter hands
     * out no advertiser or scanner then; startAdvertising and startScanning fetch them again.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothGattServer gattServer;
    /**
     * Keyed by device address. connectToDevice and auto-connect add handles when the connection
     * starts. This and the other maps and sets are concurrent, since GATT callbacks change them on
     * binder threads while React methods iterate them on the module thread.
     */
    private Map<String, BluetoothGatt> gattClients = new ConcurrentHashMap<>();
    /**
     * Addresses whose client link found the expected service and characteristic. broadcastPacket
     * writes only to these, and connectToDevice resolves at once for them.
     */
    private Set<String> readyGattDevices = ConcurrentHashMap.newKeySet();
    /**
     * Addresses for which a GATT connection has already been started. The scan path skips
     * auto-connecting to any address listed here, so repeated scan results for one peer start no
     * further connections until a disconnect, a timeout or stopScanning removes it.
     */
    private Set<String> discoveredDevices = ConcurrentHashMap.newKeySet();
    /**
     * Timeout Runnables per address, kept so they can be taken off the handler when the link
     * connects, disconnects or yields a suffix.
     */
    private Map<String, Runnable> connectionTimeouts = new ConcurrentHashMap<>();
    /**
     * 24-hex-character suffixes learned over GATT, used by onScanResult when a later advertisement
     * from the same address carries no suffix.
     */
    private Map<String, String> legacySuffixCache = new ConcurrentHashMap<>();
    /**
     * connectToDevice callers waiting for each address. The resolve and reject helpers remove a
     * whole list before settling it, so each list is handed to only one of them.
     */
    private Map<String, List<Promise>> pendingConnectionPromises = new ConcurrentHashMap<>();
    /**
     * Fragments of a long write from each peer, joined until onExecuteWrite.
     */
    private Map<String, ByteArrayOutputStream> preparedWrites = new ConcurrentHashMap<>();
    
    /**
     * Empty until startAdvertising runs; while empty, onScanResult makes no self-discovery
     * comparison.
     */
    private String myShortId = "";
    /**
     * Null until setAdvertisingData runs; startAdvertising uses it only when it is exactly 24
     * characters long.
     */
    private String advertisingSuffix = null;
    
    /**
     * Bound to the main looper, so connection timeouts and the deferred disconnects run on the
     * main thread rather than on binder threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Overwritten by startAdvertising, startScanning and startGattServer alike; the server
     * lookups, the scan-record service-data read and client discovery all use whichever value was
     * set last.
     */
    private String currentServiceUUID;
    private String currentCharacteristicUUID;

    /**
     * The adapter is null on hardware without Bluetooth, and in that case every start method
     * rejects with BLUETOOTH_UNAVAILABLE.
     */
    public BluetoothMeshModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        
        if (bluetoothAdapter != null) {
            this.bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // ============ ADVERTISING ============
    
    @ReactMethod
    public void startAdvertising(String serviceUUID, String shortId, Promise promise) {
        // Both values are stored before any check, so setAdvertisingData can restart advertising
        // with them later even if this call rejects.
        this.currentServiceUUID = serviceUUID;
        this.myShortId = shortId;

        // When the adapter is off, the stored advertiser is kept and the null check below decides
        // which rejection is given.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            this.bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        
        // The reject code tells JavaScript which case applies: no adapter at all, adapter turned
        // off, or an adapter without an LE advertiser.
        if (bluetoothLeAdvertiser == null) {
            if (bluetoothAdapter == null) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth adapter not available on this device");
            } else if (!bluetoothAdapter.isEnabled()) {
                promise.reject("BLUETOOTH_DISABLED", "Please enable Bluetooth first");
            } else {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth LE Advertiser not supported on this device");
            }
            return;
        }

        try {
            // Connectable advertising lets peers open GATT links to this device's server, and a
            // timeout of 0 keeps advertising running until stopAdvertising.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0) // No timeout
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
            
            // Parse advertising suffix if available (for 16-byte full UUID)
            byte[] fullUuidBytes = null;
            String fullUuidHex = null;
            // The full form is built only when both pieces have exact lengths; for example, short
            // ID a1b2c3d4 plus a 24-digit suffix gives 32 hex characters, which hexStringToBytes
            // turns into 16 bytes.
            if (advertisingSuffix != null && advertisingSuffix.length() == 24) {
                // Combine 8-char shortId + 24-char suffix = 32-char full UUID
                if (shortId != null && shortId.length() == 8) {
                    fullUuidHex = shortId + advertisingSuffix;
                    fullUuidBytes = hexStringToBytes(fullUuidHex);
                }
            }
            
            // Service data contains full UUID when available
            byte[] payloadBytes = fullUuidBytes != null ? fullUuidBytes : shortId.getBytes(StandardCharsets.UTF_8);

            // Without a suffix, the service data holds the short ID as UTF-8 text, 8 bytes for an
            // 8-character ID, which onScanResult reads as the legacy form. A null shortId at that
            // point throws, and the catch below reports it as ADVERTISING_FAILED.
            AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid.fromString(serviceUUID))
                .addServiceData(ParcelUuid.fromString(serviceUUID), payloadBytes)
                .build();

            // The scan response repeats the 16 bytes as manufacturer data under company ID 0xFFFF,
            // which is the first place onScanResult looks for the full ID.
            AdvertiseData scanResponse = null;
            if (fullUuidHex != null) {
                byte[] manufacturerBytes = hexStringToBytes(fullUuidHex);
                // Non-hex characters are stripped by hexStringToBytes, so a full ID that shrinks
                // below 16 bytes gets no scan response and only the service data is advertised.
                if (manufacturerBytes != null && manufacturerBytes.length == 16) {
                    scanResponse = new AdvertiseData.Builder()
                        .addManufacturerData(0xFFFF, manufacturerBytes)
                        .build();
                    Log.d(TAG, "📢 Starting advertising with short ID: " + shortId + " + manufacturer data (" + manufacturerBytes.length + " bytes UUID)");
                    Log.d(TAG, "   Full UUID: " + fullUuidHex);
                } else {
                    Log.w(TAG, "⚠️ Unable to encode full UUID for manufacturer data");
                }
            } else {
                Log.d(TAG, "📢 Starting advertising with short ID: " + shortId + " (manufacturer data not ready)");
            }
            Log.d(TAG, "📱 [BLE] My Bluetooth address: " + bluetoothAdapter.getAddress());
            Log.d(TAG, "📱 [BLE] My Bluetooth name: " + bluetoothAdapter.getName());
            // The three-argument overload is used when there is no scan response to send.
            if (scanResponse != null) {
                bluetoothLeAdvertiser.startAdvertising(settings, data, scanResponse, advertiseCallback);
            } else {
                bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
            }
            // Resolves once the start request is issued; the outcome arrives later in
            // advertiseCallback, which only logs, so a start failure never reaches JavaScript.
            promise.resolve("Advertising started");
        } catch (Exception e) {
            promise.reject("ADVERTISING_FAILED", e.getMessage());
        }
    }

    /**
     * Stopping names the same callback object that started advertising; the promise resolves even
     * when there is no advertiser.
     */
    @ReactMethod
    public void stopAdvertising(Promise promise) {
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }
        promise.resolve("Advertising stopped");
    }
    
    /**
     * Stores the suffix without checking it, and when Bluetooth is on and startAdvertising has
     * already stored a short ID, stops and restarts advertising so peers see the new full ID. In
     * that case startAdvertising settles the promise, and its rejection codes are what JavaScript
     * receives.
     */
    @ReactMethod
    public void setAdvertisingData(String advertisingData, Promise promise) {
        try {
            // advertisingData is the 24-hex-char UUID suffix
            this.advertisingSuffix = advertisingData;
            Log.d(TAG, "✅ [BLE] Set advertising suffix: " + advertisingData);
            
            // Restart advertising with the new data
            if (bluetoothLeAdvertiser != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                // Before the first startAdvertising there is nothing to restart, so the suffix
                // simply waits for the next start.
                if (this.currentServiceUUID != null && this.myShortId != null && !this.myShortId.isEmpty()) {
                    startAdvertising(this.currentServiceUUID, this.myShortId, promise);
                    Log.d(TAG, "🔄 [BLE] Restarted advertising with new suffix");
                    return;
                }
            }
            promise.resolve("Advertising data set");
        } catch (Exception e) {
            promise.reject("SET_ADVERTISING_DATA_FAILED", e.getMessage());
        }
    }

    /**
     * One shared instance, since stopAdvertising must pass the callback used to start; both
     * methods only log.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "✅ [BLE] Advertising started successfully");
            Log.d(TAG, "   Mode: " + settingsInEffect.getMode());
            Log.d(TAG, "   TX Power: " + settingsInEffect.getTxPowerLevel());
            Log.d(TAG, "   Connectable: " + settingsInEffect.isConnectable());
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "❌ [BLE] Advertising failed with error code: " + errorCode);
            String errorMsg = "Unknown error";
            // Codes outside the listed ones keep the text Unknown error; the result is only
            // logged.
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    errorMsg = "Already started";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    errorMsg = "Data too large";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    errorMsg = "Feature unsupported";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    errorMsg = "Internal error";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    errorMsg = "Too many advertisers";
                    break;
            }
            Log.e(TAG, "   Error: " + errorMsg);
        }
    };

    // ============ SCANNING ============
    
    @ReactMethod
    public void startScanning(String serviceUUID, Promise promise) {
        // The UUID stored here is also the key that onScanResult reads service data under and the
        // service that client discovery looks for.
        this.currentServiceUUID = serviceUUID;

        // Fetched again for the same reason as the advertiser: the constructor's scanner is null
        // if Bluetooth was off then.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        
        if (bluetoothLeScanner == null) {
            if (bluetoothAdapter == null) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth adapter not available on this device");
            } else if (!bluetoothAdapter.isEnabled()) {
                promise.reject("BLUETOOTH_DISABLED", "Please enable Bluetooth first");
            } else {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth LE Scanner not supported on this device");
            }
            return;
        }

        try {
            // Low latency with a report delay of 0 delivers each advertisement to onScanResult as
            // it is seen, not in batches.
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // Fastest scan mode
                .setReportDelay(0) // Report results immediately
                .build();

            // Only advertisements that list the service UUID pass, which is the UUID
            // startAdvertising places in its advertised UUID list.
            ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(serviceUUID))
                .build();

            Log.d(TAG, "🔍 [BLE] Starting scan with filter for service UUID: " + serviceUUID);
            Log.d(TAG, "   Scan mode: LOW_LATENCY");
            Log.d(TAG, "   Report delay: 0 (immediate)");
            
            List<ScanFilter> filters = Arrays.asList(filter);
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
            
            Log.d(TAG, "✅ [BLE] Scan started successfully");
            // Resolves after startScan is called; a later onScanFailed only logs, so JavaScript is
            // not told of that failure.
            promise.resolve("Scanning started");
        } catch (Exception e) {
            promise.reject("SCANNING_FAILED", e.getMessage());
        }
    }

    /**
     * Stops scanning and tears down all client-side state: every client handle is disconnected and
     * closed, the tracking sets emptied, timers removed, cached suffixes dropped and waiting
     * callers rejected. The GATT server and advertising are left running.
     */
    @ReactMethod
    public void stopScanning(Promise promise) {
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        
        // Disconnect all GATT clients
        for (BluetoothGatt gatt : gattClients.values()) {
            // The maps are cleared directly below instead of waiting for disconnect callbacks,
            // because each handle is closed right after disconnect.
            gatt.disconnect();
            gatt.close();
        }
        gattClients.clear();
        readyGattDevices.clear();
        discoveredDevices.clear();
        // Timers are taken off the handler before the map is cleared; otherwise they would still
        // run 10 s later and reject any caller of a new connectToDevice to the same address.
        for (Runnable pending : connectionTimeouts.values()) {
            handler.removeCallbacks(pending);
        }
        connectionTimeouts.clear();
        // With the cache gone, later scan results for peers that advertise no suffix fall back to
        // GATT again.
        legacySuffixCache.clear();
        // Their handles are closed, so no callback would settle connectToDevice callers still
        // waiting.
        for (String address : pendingConnectionPromises.keySet()) {
            // rejectPendingPromises removes each key while this loop walks the key set, which a
            // ConcurrentHashMap allows without ConcurrentModificationException.
            rejectPendingPromises(address, "DISCONNECTED", "Scanning stopped");
        }
        
        promise.resolve("Scanning stopped");
    }
    
    /**
     * The promise resolves with already_connected for a ready device. Otherwise it joins the
     * address's waiting list and is settled later by onServicesDiscovered with connected or a
     * rejection, by a disconnect, by the timeout or by stopScanning.
     */
    @ReactMethod
    public void connectToDevice(String address, Promise promise) {
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth adapter not available or disabled");
                return;
            }

            if (address == null || address.isEmpty()) {
                promise.reject("INVALID_ADDRESS", "Device address required");
                return;
            }

            // Checked before the in-progress case, since a ready device also still has its handle
            // in gattClients.
            if (readyGattDevices.contains(address)) {
                promise.resolve("already_connected");
                return;
            }

            // A link already in progress, from auto-connect or an earlier call, is joined rather
            // than started twice, so one connectGatt serves every caller for that address.
            if (gattClients.containsKey(address)) {
                addPendingPromise(address, promise);
                return;
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address, which the
            // first catch reports as INVALID_ADDRESS.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "No device for address " + address);
                return;
            }

            // autoConnect false makes a direct connection attempt; all results arrive in the
            // shared gattClientCallback.
            BluetoothGatt gatt = device.connectGatt(reactContext, false, gattClientCallback);
            if (gatt == null) {
                // Any callers still listed for the address are rejected along with this one,
                // because no handle exists that could settle them.
                rejectPendingPromises(address, "CONNECT_FAILED", "connectGatt returned null");
                promise.reject("CONNECT_FAILED", "connectGatt returned null");
                return;
            }

            // Marking the address keeps the scan path from auto-connecting to the same peer in
            // parallel, and the promise is listed before any callback for this handle could need
            // to settle it.
            discoveredDevices.add(address);
            addPendingPromise(address, promise);
            gattClients.put(address, gatt);
            scheduleConnectionTimeout(device);
            Log.d(TAG, "🔁 [BLE] connectToDevice initiated for " + address);
        } catch (IllegalArgumentException e) {
            promise.reject("INVALID_ADDRESS", e.getMessage());
        } catch (Exception e) {
            promise.reject("CONNECT_FAILED", e.getMessage());
        }
    }

    /**
     * Turns each filtered advertisement into an onDeviceDiscovered event with the peer's short ID
     * and, when one is found, its suffix. The short ID is searched in order in manufacturer data,
     * service data, the scan record's local name and the device name; the suffix comes from the
     * first two or from legacySuffixCache.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            String address = device.getAddress();
            String deviceName = device.getName() != null ? device.getName() : "Unknown";
            
            Log.d(TAG, "🔍 [BLE] Scan result: " + deviceName + " (" + address + ") RSSI: " + rssi);
            
            // Extract device short ID and UUID suffix from advertisement
            String deviceShortId = null;
            String uuidSuffix = null;
            ScanRecord scanRecord = result.getScanRecord();
            
            if (scanRecord != null) {
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                if (uuids != null && !uuids.isEmpty()) {
                    Log.d(TAG, "   📡 Service UUIDs in advertisement: " + uuids);
                }

                String localName = scanRecord.getDeviceName();
                if (localName != null && !localName.isEmpty()) {
                    Log.d(TAG, "   📡 Local name in advertisement: " + localName);
                }

                // A 16-byte manufacturer payload is the full ID: bytesToHex gives 32 lowercase hex
                // characters, the first 8 form the short ID and the remaining 24 the suffix.
                byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0xFFFF);
                if (manufacturerData != null && manufacturerData.length == 16) {
                    String fullUuidHex = bytesToHex(manufacturerData);
                    deviceShortId = fullUuidHex.substring(0, 8);
                    uuidSuffix = fullUuidHex.substring(8);
                    Log.d(TAG, "   🎯 [BLE] Parsed UUID from manufacturer data: " + fullUuidHex);
                }

                // Try to read service data
                if (uuidSuffix == null && currentServiceUUID != null) {
                    byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString(currentServiceUUID));
                    if (serviceData != null) {
                        Log.d(TAG, "   📦 Service data found: " + serviceData.length + " bytes");
                        // Sixteen bytes are split exactly like the manufacturer data; eight bytes
                        // are the legacy form sent by startAdvertising, the short ID as UTF-8 text
                        // with no suffix. Other lengths give nothing.
                        if (serviceData.length == 16) {
                            String fullUuidHex = bytesToHex(serviceData);
                            deviceShortId = fullUuidHex.substring(0, 8);
                            uuidSuffix = fullUuidHex.substring(8);
                            Log.d(TAG, "   🎯 [BLE] Parsed UUID from service data: " + fullUuidHex);
                        } else if (serviceData.length == 8) {
                            deviceShortId = new String(serviceData, StandardCharsets.UTF_8);
                            Log.d(TAG, "   📡 Discovered peer with short ID (service data legacy): " + deviceShortId);
                        }
                    } else {
                        Log.d(TAG, "   ⚠️ No service data in advertisement for UUID: " + currentServiceUUID);
                    }
                }
            } else {
                Log.d(TAG, "   ⚠️ ScanRecord is null");
            }

            // A suffix learned earlier over GATT fills in for peers that advertise only a short
            // ID; any cached value other than 24 characters is ignored.
            if (uuidSuffix == null) {
                String cached = legacySuffixCache.get(address);
                if (cached != null && cached.length() == 24) {
                    Log.d(TAG, "💾 [BLE] Using cached suffix for: " + address);
                    uuidSuffix = cached;
                }
            }

            // Names are tried only when the payload gave no 8-character short ID; the scan
            // record's name is preferred and device.getName() replaces it when it is not 8 hex
            // digits.
            if (deviceShortId == null || deviceShortId.length() != 8) {
                String candidate = null;
                if (scanRecord != null) {
                    candidate = scanRecord.getDeviceName();
                }
                if (candidate == null || candidate.isEmpty() || candidate.length() != 8 || !candidate.matches("[0-9A-Fa-f]{8}")) {
                    candidate = device.getName();
                }

                // The candidate must be exactly 8 hex digits: A1B2C3D4 passes, while a name such
                // as Phone leaves the short ID unset.
                if (candidate != null && candidate.length() == 8 && candidate.matches("[0-9A-Fa-f]{8}")) {
                    Log.d(TAG, "📡 [BLE] Using local name as short ID: " + candidate);
                    deviceShortId = candidate;
                }
            }

            // Send event to JavaScript only when device reports a valid short ID
            if (deviceShortId == null || deviceShortId.length() != 8 || !deviceShortId.matches("[0-9A-Fa-f]{8}")) {
                // Also reached when 8-byte legacy service data holds non-hex text, since the
                // payload steps check only the length and this final check adds the hex pattern.
                Log.d(TAG, "🚫 [BLE] Skipping device with invalid short ID: " + address);
                Log.d(TAG, "   Device name: " + deviceName);
                Log.d(TAG, "   Extracted short ID: " + (deviceShortId != null ? deviceShortId : "null"));
                if (deviceShortId != null) {
                    Log.d(TAG, "   Short ID length: " + deviceShortId.length() + ", matches hex pattern: " + deviceShortId.matches("[0-9A-Fa-f]{8}"));
                }
                return;
            }

            // A missing suffix is only logged here; the auto-connect further down deals with it.
            if (uuidSuffix == null) {
                Log.d(TAG, "🔄 [BLE] UUID suffix missing in advertising for " + address + " - falling back to GATT");
            }

            // The comparison is with the ID from startAdvertising; while myShortId is empty no
            // comparison is made.
            if (deviceShortId != null && deviceShortId.equals(myShortId) && !myShortId.isEmpty()) {
                Log.d(TAG, "🚫 [BLE] Ignoring self-discovery (my short ID: " + myShortId + ")");
                return;
            }

            // deviceName carries the short ID, not the Bluetooth name.
            WritableMap params = Arguments.createMap();
            params.putString("deviceAddress", address);
            params.putString("deviceName", deviceShortId);
            params.putInt("rssi", rssi);
            
            // Include suffix from advertising (key optimization - no GATT needed)
            if (uuidSuffix != null) {
                params.putString("uuidSuffix", uuidSuffix);
                Log.d(TAG, "   📦 Suffix from advertising: " + uuidSuffix + " (no GATT connection needed!)");
            }
            
            sendEvent("onDeviceDiscovered", params);

            if (uuidSuffix != null) {
                Log.d(TAG, "✨ [BLE] Suffix available from advertising - skipping GATT connection!");
            } else {
                // Auto-connect logic (fallback if no suffix from advertising)
                if (!discoveredDevices.contains(address) && !gattClients.containsKey(address)) {
                    discoveredDevices.add(address);
                    Log.d(TAG, "🔌 [BLE] Auto-connecting to: " + address + " (short ID: " + deviceShortId + ") - fallback to GATT");
                    BluetoothGatt gatt = device.connectGatt(reactContext, false, gattClientCallback);
                    if (gatt == null) {
                        Log.e(TAG, "❌ [BLE] connectGatt returned null for: " + address);
                    } else {
                        Log.d(TAG, "✅ [BLE] connectGatt initiated for: " + address);
                        gattClients.put(address, gatt);
                        // The timer clears itself on STATE_CONNECTED or when a suffix is cached;
                        // otherwise the link is dropped after 10 s and the address may be
                        // auto-connected again.
                        scheduleConnectionTimeout(device);
                    }
                }
            }
        }

        // Only logs; the promise of startScanning was already resolved, so JavaScript learns
        // nothing of this failure.
        @Override
        public void onScanFailed(int errorCode) {
            String errorMessage = "UNKNOWN_ERROR";
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    errorMessage = "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorMessage = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    errorMessage = "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorMessage = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
            }
            Log.e(TAG, "❌ [BLE] Scan failed with error: " + errorCode + " (" + errorMessage + ")");
        }
    };

    // ============ GATT SERVER ============
    
    @ReactMethod
    public void startGattServer(String serviceUUID, String characteristicUUID, String initialData, Promise promise) {
        // Replaces any open server with a fresh one holding one primary service with one
        // characteristic, seeded with initialData as UTF-8. Both UUIDs are stored before the
        // checks, so the client and broadcast paths use them even when this call rejects.
        try {
            this.currentServiceUUID = serviceUUID;
            this.currentCharacteristicUUID = characteristicUUID;
            
            if (bluetoothAdapter == null) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth adapter not available");
                return;
            }
            
            if (!bluetoothAdapter.isEnabled()) {
                promise.reject("BLUETOOTH_DISABLED", "Bluetooth is disabled - please enable it");
                return;
            }
            
            // Closing the earlier server first means calling again swaps in new UUIDs and a new
            // value instead of adding a second service.
            if (gattServer != null) {
                gattServer.close();
                gattServer = null;
            }
            
            Log.d(TAG, "Opening GATT server...");
            // gattServerCallback reads the gattServer field to send its responses, so the field is
            // assigned before the service is added and requests can arrive.
            gattServer = bluetoothManager.openGattServer(reactContext, gattServerCallback);
            if (gattServer == null) {
                promise.reject("GATT_SERVER_FAILED", "Failed to open GATT server - check Bluetooth CONNECT permission");
                return;
            }
            
            Log.d(TAG, "GATT server opened successfully");
            
            BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(serviceUUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            );
            
            // Read and write permissions let peers read the value and write packets; NOTIFY is
            // among the properties that client discovery sees on this characteristic.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(characteristicUUID),
                BluetoothGattCharacteristic.PROPERTY_READ |
                BluetoothGattCharacteristic.PROPERTY_WRITE |
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ |
                BluetoothGattCharacteristic.PERMISSION_WRITE
            );

            // Initial value served to peers that read the characteristic
            byte[] initialValue = initialData.getBytes(StandardCharsets.UTF_8);
            characteristic.setValue(initialValue);
            Log.d(TAG, "✅ Set initial characteristic value: " + initialData);

            service.addCharacteristic(characteristic);

            // addService returning true means only that the request was accepted; the result
            // arrives later in onServiceAdded, which only logs.
            boolean serviceAdded = gattServer.addService(service);
            if (!serviceAdded) {
                promise.reject("GATT_SERVER_FAILED", "Failed to add service to GATT server");
                return;
            }
            
            Log.d(TAG, "GATT server started successfully with initial value");
            promise.resolve("GATT server started");
        } catch (Exception e) {
            Log.e(TAG, "startGattServer error", e);
            promise.reject("GATT_SERVER_FAILED", e.getMessage());
        }
    }

    /**
     * Resolves whether or not a server was open; afterwards setCharacteristicValue rejects with
     * GATT_NOT_STARTED until the server is started again.
     */
    @ReactMethod
    public void stopGattServer(Promise promise) {
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
        promise.resolve("GATT server stopped");
    }
    
    /**
     * Changes the value that later read requests return; nothing is pushed to connected clients,
     * who see it on their next read.
     */
    @ReactMethod
    public void setCharacteristicValue(String value, Promise promise) {
        try {
            if (gattServer == null) {
                promise.reject("GATT_NOT_STARTED", "GATT server not started");
                return;
            }

            // The service is found again by the stored UUIDs, so after a later startScanning or
            // startAdvertising with another service UUID this lookup gives SERVICE_NOT_FOUND.
            BluetoothGattService service = gattServer.getService(UUID.fromString(currentServiceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                    UUID.fromString(currentCharacteristicUUID)
                );
                if (characteristic != null) {
                    characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
                    Log.d(TAG, "✅ Set characteristic value: " + value);
                    promise.resolve("Characteristic value set");
                } else {
                    promise.reject("CHAR_NOT_FOUND", "Characteristic not found");
                }
            } else {
                promise.reject("SERVICE_NOT_FOUND", "Service not found");
            }
        } catch (Exception e) {
            promise.reject("SET_VALUE_FAILED", e.getMessage());
        }
    }

    /**
     * Answers peers connected to this device's server; each read request, each execute request and
     * each write that asks for a response gets a reply through the gattServer field.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "✅ [BLE] GATT Server: Service added successfully: " + service.getUuid());
                Log.d(TAG, "   Service has " + service.getCharacteristics().size() + " characteristic(s)");
            } else {
                Log.e(TAG, "❌ [BLE] GATT Server: Failed to add service, status: " + status);
            }
        }
        
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            String deviceAddress = device.getAddress();
            String deviceName = device.getName();
            
            Log.d(TAG, "📱 [BLE] GATT Server: Connection state change!");
            Log.d(TAG, "   Device address: " + deviceAddress);
            Log.d(TAG, "   Device name: " + deviceName);
            Log.d(TAG, "   Status: " + status);
            Log.d(TAG, "   New state: " + newState);
            
            // Server-side connects and disconnects raise the same event names as the client
            // callback, so a peer linked in both directions can produce two events for one change.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "🔗 [BLE] GATT Server: Device connected: " + deviceAddress);
                WritableMap params = Arguments.createMap();
                params.putString("deviceAddress", deviceAddress);
                sendEvent("onDeviceConnected", params);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "🔌 [BLE] GATT Server: Device disconnected: " + deviceAddress);
                WritableMap params = Arguments.createMap();
                params.putString("deviceAddress", deviceAddress);
                sendEvent("onDeviceDisconnected", params);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "🔄 [BLE] GATT Server: Device connecting: " + deviceAddress);
            } else {
                Log.w(TAG, "⚠️ [BLE] GATT Server: Unknown state " + newState + " for device: " + deviceAddress);
            }
        }
        
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "📖 [BLE] GATT Server: Read request from " + device.getAddress());
            
            if (characteristic != null && characteristic.getValue() != null) {
                // A long value is read in parts, each from the offset the peer asks for.
                byte[] whole = characteristic.getValue();
                // An offset past the end is clamped, giving an empty array: with a 30-byte value,
                // offset 22 returns bytes 22 to 29 (8 bytes) and offset 40 returns 0 bytes.
                byte[] value = Arrays.copyOfRange(whole, Math.min(offset, whole.length), whole.length);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                Log.d(TAG, "✅ [BLE] GATT Server: Read request fulfilled with " + value.length + " bytes");
            } else {
                // A characteristic without a value gets GATT_FAILURE and no data.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                Log.w(TAG, "❌ [BLE] GATT Server: Read request failed - no value");
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            String deviceAddress = device.getAddress();
            Log.d(TAG, "GATT Server received write from: " + deviceAddress + ", length: " + (value != null ? value.length : 0));
            
            if (preparedWrite) {
                // A write longer than the MTU comes as fragments, which onExecuteWrite emits as
                // one packet.
                if (value != null) {
                    // Fragments are appended in arrival order; the offset argument does not place
                    // them, so the bytes join in the order the peer sends them.
                    preparedWrites.computeIfAbsent(deviceAddress, k -> new ByteArrayOutputStream()).write(value, 0, value.length);
                }
            } else if (value != null && value.length > 0) {
                // Bytes are decoded as UTF-8. Each plain write is emitted as one packet.
                String receivedData = new String(value, StandardCharsets.UTF_8);
                WritableMap params = Arguments.createMap();
                params.putString("deviceAddress", deviceAddress);
                params.putString("data", receivedData);
                sendEvent("onPacketReceived", params);
                
                Log.d(TAG, "Received packet from " + deviceAddress + ": " + 
                    receivedData.substring(0, Math.min(50, receivedData.length())));
            } else {
                Log.w(TAG, "Received empty write from: " + deviceAddress);
            }
            
            // Prepared and plain writes alike are acknowledged here when the peer asks; a prepared
            // write is emitted only later, by onExecuteWrite.
            if (responseNeeded) {
                // The response echoes the received bytes at their offset.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 
                    offset, value);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            // The buffer is removed whether the peer executes or cancels, so a cancelled long
            // write leaves nothing behind to be joined to the next one.
            ByteArrayOutputStream fragments = preparedWrites.remove(device.getAddress());
            if (execute && fragments != null && fragments.size() > 0) {
                // Uses emitBleData, so a joined long write yields the same onPacketReceived event
                // as a plain write.
                emitBleData(device.getAddress(), new String(fragments.toByteArray(), StandardCharsets.UTF_8));
            }
            // Acknowledged with success every time, even when nothing was buffered or the write
            // was cancelled.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
    };

    // ============ GATT CLIENT ============
    
    @ReactMethod
    public void broadcastPacket(String packetData, Promise promise) {
        // Sends one packet to every ready client link and copies it into the server's
        // characteristic so peers reading this device get it too. The resolve message counts all
        // handles and the writes queued; a queued write is not yet delivered, and its result only
        // reaches onCharacteristicWrite's log.
        try {
            byte[] valueBytes = packetData.getBytes();
            Log.d(TAG, "📤 Broadcasting packet to " + gattClients.size() + " GATT clients, data: " + packetData.substring(0, Math.min(50, packetData.length())));
            
            int queuedWrites = 0;
            for (BluetoothGatt gatt : gattClients.values()) {
                String deviceAddress = gatt.getDevice().getAddress();
                // Links still connecting or discovering services are skipped and receive only
                // packets sent after they become ready.
                if (!readyGattDevices.contains(deviceAddress)) {
                    Log.d(TAG, "⏳ Skipping write to " + deviceAddress + " (services not ready)");
                    continue;
                }
                
                BluetoothGattService service = gatt.getService(UUID.fromString(currentServiceUUID));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                        UUID.fromString(currentCharacteristicUUID)
                    );
                    if (characteristic != null) {
                        // Each link has its own characteristic object, so setValue is applied per
                        // peer; WRITE_TYPE_DEFAULT asks the peer to respond, and that response
                        // triggers onCharacteristicWrite.
                        characteristic.setValue(valueBytes);
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        // Returns false when the link cannot take the write, for example while the
                        // read started after discovery is still in progress; such links are not
                        // counted as queued.
                        boolean writeQueued = gatt.writeCharacteristic(characteristic);
                        Log.d(TAG, "📝 Write to GATT client " + deviceAddress + ": " + (writeQueued ? "QUEUED" : "FAILED"));
                        if (writeQueued) {
                            queuedWrites++;
                        }
                    } else {
                        Log.w(TAG, "⚠️ Characteristic not found for " + deviceAddress);
                    }
                } else {
                    Log.w(TAG, "⚠️ Service not found for " + deviceAddress);
                }
            }
            
            // Also update the GATT server's own characteristic value
            if (gattServer != null) {
                BluetoothGattService service = gattServer.getService(UUID.fromString(currentServiceUUID));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                        UUID.fromString(currentCharacteristicUUID)
                    );
                    if (characteristic != null) {
                        characteristic.setValue(valueBytes);
                        Log.d(TAG, "💾 Updated GATT server characteristic value");
                    }
                }
            }
            
            promise.resolve("Packet broadcast to " + gattClients.size() + " clients (" + queuedWrites + " queued)");
        } catch (Exception e) {
            Log.e(TAG, "❌ Broadcast failed", e);
            promise.reject("BROADCAST_FAILED", e.getMessage());
        }
    }

    /**
     * One callback serves every client link; the address taken from each gatt handle keys all
     * state changes.
     */
    private final BluetoothGattCallback gattClientCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String deviceAddress = gatt.getDevice().getAddress();
            Log.d(TAG, "📱 [BLE] GATT Client: Connection state change - device: " + deviceAddress + ", status: " + status + ", newState: " + newState);
            
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "🔗 [BLE] GATT Client: Connected to server: " + deviceAddress);
                clearConnectionTimeout(deviceAddress);
                // The scan path and connectToDevice added this handle when they started it, so
                // this stores the same handle again.
                gattClients.put(deviceAddress, gatt);
                // Discovery is the next step; readiness and the resolution of waiting callers
                // happen only in onServicesDiscovered.
                boolean discoveryStarted = gatt.discoverServices();
                Log.d(TAG, "🔍 [BLE] Service discovery " + (discoveryStarted ? "STARTED" : "FAILED") + " for " + deviceAddress);
                WritableMap params = Arguments.createMap();
                params.putString("deviceAddress", deviceAddress);
                sendEvent("onDeviceConnected", params);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "🔌 [BLE] GATT Client: Disconnected from server: " + deviceAddress);
                // Every trace of the link is dropped and the handle closed, so a later scan result
                // or connectToDevice can connect afresh; waiting callers are rejected with the
                // status in the message.
                clearConnectionTimeout(deviceAddress);
                gattClients.remove(deviceAddress);
                readyGattDevices.remove(deviceAddress);
                discoveredDevices.remove(deviceAddress);
                gatt.close();
                rejectPendingPromises(deviceAddress, "DISCONNECTED", "Disconnected with status " + status);
                WritableMap params = Arguments.createMap();
                params.putString("deviceAddress", deviceAddress);
                sendEvent("onDeviceDisconnected", params);
            } else {
                Log.w(TAG, "⚠️ [BLE] GATT Client: Unknown connection state: " + newState + " for " + deviceAddress);
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String deviceAddress = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "✅ Services discovered on: " + deviceAddress);
                Log.d(TAG, "   Total services found: " + gatt.getServices().size());
                
                // Looks up the UUIDs stored on this device at the moment discovery completes, so
                // the peer must host the same service and characteristic UUIDs.
                BluetoothGattService service = gatt.getService(UUID.fromString(currentServiceUUID));
                if (service != null) {
                    Log.d(TAG, "✅ Found service: " + currentServiceUUID);
                    Log.d(TAG, "   Total characteristics in service: " + service.getCharacteristics().size());
                    
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                        UUID.fromString(currentCharacteristicUUID)
                    );
                    if (characteristic != null) {
                        Log.d(TAG, "✅ Found characteristic: " + currentCharacteristicUUID);
                        Log.d(TAG, "   Properties: " + characteristic.getProperties());

                        int properties = characteristic.getProperties();
                        // A read starts only when the peer's characteristic allows it; the value
                        // arrives in onCharacteristicRead, where 24 hex digits are cached as the
                        // peer's suffix.
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            boolean readStarted = gatt.readCharacteristic(characteristic);
                            Log.d(TAG, "📖 Reading characteristic for UUID suffix: " + (readStarted ? "STARTED" : "FAILED"));
                        }
                        // Enables local delivery of the peer's notifications to
                        // onCharacteristicChanged.
                        boolean notifyEnabled = gatt.setCharacteristicNotification(characteristic, true);
                        Log.d(TAG, "   Notifications " + (notifyEnabled ? "ENABLED" : "FAILED"));

                        // The device counts as ready even when the read or notification request
                        // above failed; only a missing service or characteristic, or failed
                        // discovery, leaves it unready.
                        readyGattDevices.add(deviceAddress);
                        resolvePendingPromises(deviceAddress, "connected");
                        Log.d(TAG, "🎉 GATT client ready to send/receive data for " + deviceAddress);
                    } else {
                        Log.w(TAG, "⚠️ Characteristic not found: " + currentCharacteristicUUID);
                        rejectPendingPromises(deviceAddress, "CHAR_NOT_FOUND", "Characteristic not available on peer");
                    }
                } else {
                    Log.w(TAG, "⚠️ Service not found: " + currentServiceUUID);
                    Log.d(TAG, "   Available services:");
                    for (BluetoothGattService s : gatt.getServices()) {
                        Log.d(TAG, "     - " + s.getUuid());
                    }
                    rejectPendingPromises(deviceAddress, "SERVICE_NOT_FOUND", "Required service missing on peer");
                }
            } else {
                Log.e(TAG, "❌ Service discovery failed with status: " + status + " for " + deviceAddress);
                rejectPendingPromises(deviceAddress, "DISCOVERY_FAILED", "Service discovery failed with status " + status);
            }
            // A link that did not become ready is dropped. Its disconnect callback closes it and
            // rejects callers that joined meanwhile, so connectToDevice can start afresh.
            if (!readyGattDevices.contains(deviceAddress)) {
                handler.post(gatt::disconnect);
            }
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String deviceAddress = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    String receivedData = new String(data);
                    Log.d(TAG, "Read characteristic from: " + deviceAddress + ", length: " + data.length);
                    emitBleData(deviceAddress, receivedData);
                    // The value is emitted as a packet first; if it is exactly 24 hex digits it is
                    // also cached as the peer's suffix and the link is ended, since later scan
                    // results can take the suffix from legacySuffixCache without GATT.
                    if (cacheSuffixIfNeeded(deviceAddress, receivedData)) {
                        disconnectGattAfterSuffix(gatt);
                    }
                } else {
                    Log.d(TAG, "Read empty characteristic from: " + deviceAddress);
                }
            } else {
                Log.w(TAG, "Characteristic read failed from: " + deviceAddress + ", status: " + status);
            }
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String deviceAddress = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "✅ Write successful to: " + deviceAddress);
            } else {
                Log.e(TAG, "❌ Write FAILED to: " + deviceAddress + ", status: " + status);
            }
        }

        // Notifications take the same path as reads: each is emitted as a packet, and a
        // 24-hex-digit value is cached and ends the link.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                String deviceAddress = gatt.getDevice().getAddress();
                Log.d(TAG, "🔔 Characteristic changed notification from: " + deviceAddress);
                String receivedData = new String(data);
                emitBleData(deviceAddress, receivedData);
                if (cacheSuffixIfNeeded(deviceAddress, receivedData)) {
                    disconnectGattAfterSuffix(gatt);
                }
            }
        }
    };

    /**
     * Shared by the client read, notification and long-write paths so they raise the same event
     * shape as a plain server write.
     */
    private void emitBleData(String deviceAddress, String packetData) {
        WritableMap params = Arguments.createMap();
        params.putString("deviceAddress", deviceAddress);
        params.putString("data", packetData);
        sendEvent("onPacketReceived", params);
    }

    /**
     * A null promise or address is ignored; the address's list is created on first use and the
     * promise appended.
     */
    private void addPendingPromise(String address, Promise promise) {
        if (promise == null || address == null) return;
        List<Promise> list = pendingConnectionPromises.get(address);
        if (list == null) {
            list = new ArrayList<>();
            pendingConnectionPromises.put(address, list);
        }
        list.add(promise);
    }

    /**
     * The list is removed before settling, so a later resolve or reject for the same address finds
     * nothing; exceptions from settling an individual promise are ignored so the rest are still
     * settled.
     */
    private void resolvePendingPromises(String address, String result) {
        List<Promise> list = pendingConnectionPromises.remove(address);
        if (list == null) return;
        for (Promise promise : list) {
            try {
                promise.resolve(result);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same removal rule as resolvePendingPromises; each listed caller receives the same code and
     * message.
     */
    private void rejectPendingPromises(String address, String code, String message) {
        List<Promise> list = pendingConnectionPromises.remove(address);
        if (list == null) return;
        for (Promise promise : list) {
            try {
                promise.reject(code, message);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only exactly 24 hex digits count: a1b2c3d4e5f6a7b8c9d0e1f2 is cached, while a 25-character
     * value or any longer packet is not. Caching also cancels the pending timer and returns true
     * so the caller ends the link.
     */
    private boolean cacheSuffixIfNeeded(String address, String receivedData) {
        if (receivedData == null) return false;
        if (receivedData.length() == 24 && receivedData.matches("[0-9A-Fa-f]{24}")) {
            legacySuffixCache.put(address, receivedData);
            Log.d(TAG, "💾 [BLE] Cached UUID suffix via GATT for " + address);
            clearConnectionTimeout(address);
            return true;
        }
        return false;
    }

    /**
     * Disconnect is posted to the main thread; the resulting disconnect callback then closes the
     * handle and clears the link's state.
     */
    private void disconnectGattAfterSuffix(BluetoothGatt gatt) {
        handler.post(() -> {
            try {
                gatt.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "⚠️ [BLE] Failed to disconnect GATT after caching suffix", e);
            }
        });
    }

    /**
     * Replaces any earlier timer for the address. When it fires, it removes and closes the handle,
     * clears the address from the sets and rejects waiters with CONNECTION_TIMEOUT.
     */
    private void scheduleConnectionTimeout(BluetoothDevice device) {
        if (device == null) return;
        final String address = device.getAddress();
        clearConnectionTimeout(address);

        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "⏱️ [BLE] GATT connection timeout for: " + address);
                BluetoothGatt gatt = gattClients.remove(address);
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                discoveredDevices.remove(address);
                readyGattDevices.remove(address);
                connectionTimeouts.remove(address);
                rejectPendingPromises(address, "CONNECTION_TIMEOUT", "Failed to connect within timeout");
            }
        };

        connectionTimeouts.put(address, timeoutTask);
        handler.postDelayed(timeoutTask, GATT_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Removing from the map and from the handler together means a cleared timer can neither run
     * nor be cleared a second time.
     */
    private void clearConnectionTimeout(String address) {
        Runnable existing = connectionTimeouts.remove(address);
        if (existing != null) {
            handler.removeCallbacks(existing);
        }
    }

    // ============ UTILITIES ============
    
    private void sendEvent(String eventName, WritableMap params) {
        // Events go through React Native's device event emitter under the names used above, such
        // as onDeviceDiscovered and onPacketReceived.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }
    
    /**
     * Non-hex characters are stripped before pairing, so a1-b2 gives two bytes, and an odd digit
     * count after stripping returns null. Each pair is read high digit first: ff becomes (15 << 4)
     * + 15 = 255, stored as byte -1.
     */
    private byte[] hexStringToBytes(String hex) {
        if (hex == null) return null;
        String sanitized = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (sanitized.length() % 2 != 0) return null;
        byte[] data = new byte[sanitized.length() / 2];
        for (int i = 0; i < sanitized.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(sanitized.charAt(i), 16) << 4)
                    + Character.digit(sanitized.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Each byte becomes two lowercase digits, negative ones included: %02x on byte -1 gives ff, so
     * 16 bytes always give 32 characters, which is what the scan path's substring calls rely on.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * No-ops; events are emitted whether or not JavaScript has registered listeners.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
