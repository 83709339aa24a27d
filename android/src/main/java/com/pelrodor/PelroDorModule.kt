/*
 * Bridges a Bluetooth LE mesh service to React Native JavaScript as the native module "PelroDor".
 * initialize checks that the Bluetooth adapter exists and is on, reads optional limits from the
 * config, and builds a BLEMeshService that holds a reference back to this module. Every
 * service-backed method launches a coroutine on a main-thread scope, forwards to the current
 * service and settles its promise once: resolve with the result, NOT_INITIALIZED when no service
 * exists, or a method-specific code when the call throws. The service sends events back through
 * sendEvent, and teardown cancels the scope before stopping the service.
 */
package com.pelrodor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds at most one service at a time in bleService, and initialize must succeed before the other
 * calls can reach it.
 */
class PelroDorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val bluetoothManager: BluetoothManager =
        reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Read once at construction and null on hardware without Bluetooth, which makes initialize
     * reject every time.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    /**
     * Stays null until initialize runs and is replaced on each later initialize, so calls launched
     * earlier may still finish against the old instance.
     */
    private var bleService: BLEMeshService? = null
    /**
     * The main dispatcher runs all service calls on one thread. SupervisorJob keeps one failed
     * call from cancelling the scope and blocking later calls.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun getName(): String = "PelroDor"

    @ReactMethod
    fun initialize(config: ReadableMap?, promise: Promise) {
        // Check if Bluetooth is available
        if (bluetoothAdapter == null) {
            // Rejecting here leaves any earlier service in place, because the code that replaces
            // it never runs.
            promise.reject("NO_BLUETOOTH", "Bluetooth not available")
            return
        }

        // Check if Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled) {
            promise.reject("BLUETOOTH_DISABLED", "Bluetooth is disabled")
            return
        }

        // Initialize BLE service
        val maxConnections = config?.let { if (it.hasKey("maxConnections")) it.getInt("maxConnections") else null }?.takeIf { it > 0 }
        // Optional keys read from JS as Int. A missing key, 0 or a negative value becomes null, so
        // 0 or -5 gives null and 250 gives 250L, and the service is built with null for that
        // limit.
        val connectionRateLimitMs = config?.let {
            if (it.hasKey("connectionRateLimitMs")) {
                it.getInt("connectionRateLimitMs").toLong()
            } else {
                null
            }
        }?.takeIf { it > 0 }

        // Every call builds a new service. An earlier one is stopped first, on the main thread
        // like every service call, so its scan, advertisement and links don't outlive it.
        bleService?.let { previous -> coroutineScope.launch { previous.stop() } }
        // A new service is created without being started. JS must call start() afterwards.
        bleService = BLEMeshService(
            context = reactApplicationContext,
            reactModule = this,
            maxConnections = maxConnections,
            connectionRateLimitMs = connectionRateLimitMs
        )
        // Resolves as soon as the object exists, before any Bluetooth work has begun.
        promise.resolve(null)
    }

    @ReactMethod
    fun start(promise: Promise) {
        // The run branch rejects when bleService is null or when the call returns null.
        // return@launch skips the resolve below, so the promise is settled only once.
        coroutineScope.launch {
            try {
                bleService?.start() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized. Call initialize() first.")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                // Exceptions thrown in the coroutine are caught here, so the promise is still
                // settled. e.message can be null.
                promise.reject("START_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        coroutineScope.launch {
            try {
                // Same null-or-throw handling as start, with its own rejection code.
                bleService?.stop() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("STOP_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun sendMessage(content: String, recipientId: String?, promise: Promise) {
        coroutineScope.launch {
            try {
                // A null message id also takes the NOT_INITIALIZED branch, so a missing service
                // and a null id look the same to JS.
                val messageId = bleService?.sendMessage(content, recipientId) ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(messageId)
            } catch (e: Exception) {
                promise.reject("SEND_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun sendFile(filePath: String, options: ReadableMap, promise: Promise) {
        coroutineScope.launch {
            try {
                // A null fileName becomes an empty string, and a null mimeType falls back to a
                // generic binary type that the image check below then rejects.
                val fileName = options.getString("fileName") ?: ""
                val mimeType = options.getString("mimeType") ?: "application/octet-stream"
                val recipientId = options.getString("recipientId")

                // Validate image file types - reject non-image files
                val validImageTypes = listOf("image/jpeg", "image/jpg", "image/png", "image/gif", "image/webp")
                // Lowercasing lets "IMAGE/PNG" pass, but the match is exact, so "image/svg+xml" or
                // "image/png; charset=x" is rejected. The check runs before the service lookup, so
                // a bad type rejects even without a service.
                if (mimeType.lowercase() !in validImageTypes) {
                    promise.reject("INVALID_FILE_TYPE", "Only image files are supported. Received: $mimeType")
                    return@launch
                }

                // Start file transfer
                val transferId = bleService?.sendFile(filePath, fileName, mimeType, recipientId) ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(transferId)
            } catch (e: Exception) {
                promise.reject("SEND_FILE_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun cancelTransfer(transferId: String, promise: Promise) {
        coroutineScope.launch {
            try {
                // Follows the same pattern: reject when no service exists, resolve null on
                // success.
                bleService?.cancelTransfer(transferId) ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("CANCEL_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getPeers(promise: Promise) {
        coroutineScope.launch {
            try {
                // A null peer list is reported as NOT_INITIALIZED. An empty list resolves to an
                // empty array.
                val peers = bleService?.getPeers() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                // Each peer becomes a map with id, isConnected and lastSeen, in the order the
                // service returns them.
                val peerArray = Arguments.createArray()
                peers.forEach { peer ->
                    val peerMap = Arguments.createMap()
                    peerMap.putString("id", peer.id)
                    peerMap.putBoolean("isConnected", peer.isConnected)
                    // lastSeen crosses the bridge as a JS number.
                    peerMap.putDouble("lastSeen", peer.lastSeen)
                    peerArray.pushMap(peerMap)
                }
                promise.resolve(peerArray)
            } catch (e: Exception) {
                promise.reject("GET_PEERS_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        coroutineScope.launch {
            try {
                // A null id from the service is reported as NOT_INITIALIZED, the same as a missing
                // service.
                val deviceId = bleService?.getDeviceId() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(deviceId)
            } catch (e: Exception) {
                promise.reject("GET_DEVICE_ID_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun startDiscovery(promise: Promise) {
        coroutineScope.launch {
            try {
                // startDiscovery, stopDiscovery and restartScanOnly differ only in the service
                // call they make and their rejection codes.
                bleService?.startDiscovery() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("START_DISCOVERY_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun stopDiscovery(promise: Promise) {
        coroutineScope.launch {
            try {
                bleService?.stopDiscovery() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("STOP_DISCOVERY_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun restartScanOnly(promise: Promise) {
        coroutineScope.launch {
            try {
                bleService?.restartScanOnly() ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("RESTART_SCAN_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun connectToPeer(peerId: String, promise: Promise) {
        coroutineScope.launch {
            try {
                // The peer id is passed through unchecked, and any failure the service throws is
                // reported as CONNECT_FAILED.
                bleService?.connectToPeer(peerId) ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("CONNECT_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun disconnectFromPeer(peerId: String, promise: Promise) {
        coroutineScope.launch {
            try {
                // Failures the service throws are reported as DISCONNECT_FAILED.
                bleService?.disconnectFromPeer(peerId) ?: run {
                    promise.reject("NOT_INITIALIZED", "Service not initialized")
                    return@launch
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DISCONNECT_FAILED", e.message, e)
            }
        }
    }

    // Emits an event to JS listeners
    fun sendEvent(eventName: String, params: WritableMap) {
        // Public so the service, which receives this module as reactModule, can push events to JS.
        // It emits on whatever thread calls it.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    // Required by NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * Left empty because events are emitted whether or not JS listeners are registered.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // The scope is cancelled first so queued calls do not run against a stopping service.
        coroutineScope.cancel()
        // Called directly because the cancelled scope can no longer launch work. It runs on the
        // thread that performs teardown, not through the scope.
        bleService?.stop()
    }
}
